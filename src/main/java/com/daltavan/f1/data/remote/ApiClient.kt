/*
 * Performs JSON GET requests against one base URL and hands back the raw body for callers to
 * decode. getApi joins base and path, adds the non-null query parameters and runs the blocking
 * call on the IO dispatcher. The default client is HttpClientProvider.client, whose lazy build
 * reads the cache directory once, so HttpClientProvider.initialize must run before the first
 * ApiClient is created if responses are to be cached.
 */
package com.daltavan.f1.data.remote

import com.daltavan.f1.data.auth.ApiHttpException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * GETs on the app's /api/v1 API. Returns the response body; a failed call throws
 * ([ApiHttpException] with the HTTP status, or the IOException of the transport).
 */
class ApiClient(
    private val client: OkHttpClient = HttpClientProvider.client,
    private val baseUrl: String = BASE_URL,
) {
    suspend fun getApi(
        path: String,
        params: Map<String, String?> = emptyMap(),
        forceRefresh: Boolean = false,
    ): String = withContext(Dispatchers.IO) {
        // The path is appended as plain text, so it needs its own leading slash, and an unparsable
        // result makes toHttpUrl throw. E.g. params limit=5 and round=null give only ?limit=5.
        val url = "$baseUrl$path".toHttpUrl().newBuilder().apply {
            params.forEach { (name, value) -> if (value != null) addQueryParameter(name, value) }
        }.build()
        // FORCE_NETWORK skips the shared HTTP cache for this request only.
        val request = Request.Builder()
            .url(url)
            .addHeader("Accept", "application/json")
            .apply { if (forceRefresh) cacheControl(CacheControl.FORCE_NETWORK) }
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw ApiHttpException(response.code, "GET $path failed with HTTP ${response.code}")
            }
            body
        }
    }

    companion object {
        const val BASE_URL = "https://api.widgetapp.example/api/v1"
    }
}
