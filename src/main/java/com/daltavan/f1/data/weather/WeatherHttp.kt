/*
 * Shared plumbing for both weather services: one lenient Json instance and a blocking GET run on
 * the IO dispatcher through HttpClientProvider.client.
 */
package com.daltavan.f1.data.weather

import com.daltavan.f1.data.auth.ApiHttpException
import com.daltavan.f1.data.remote.HttpClientProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.Request

/**
 * Unknown keys are skipped, so the services can send fields the classes don't declare.
 */
internal val weatherJson = Json { ignoreUnknownKeys = true }

/** GET through the app's client; a failed call throws. */
internal suspend fun getWeatherBody(url: HttpUrl): String = withContext(Dispatchers.IO) {
    val request = Request.Builder().url(url).addHeader("Accept", "application/json").get().build()
    // use closes the response on both paths; the body is read before the status check and dropped
    // on failure.
    HttpClientProvider.client.newCall(request).execute().use { response ->
        val body = response.body?.string().orEmpty()
        if (!response.isSuccessful) throw ApiHttpException(response.code, "Weather request failed with HTTP ${response.code}")
        body
    }
}
