package com.daltavan.f1.data.remote

import android.content.Context
import java.io.File
import okhttp3.Cache
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * Builds the app's one OkHttpClient; every client the app makes derives from [client].
 *
 * When the Java system property `gridone.server` names a server (e.g. `http://127.0.0.1:8787`),
 * every request is sent to it: its scheme, host and port replace the request's. Unset, requests
 * keep their own hosts.
 */
object HttpClientProvider {
    const val SERVER_PROPERTY = "gridone.server"

    @Volatile
    private var cacheDir: File? = null

    fun initialize(context: Context) {
        cacheDir = File(context.applicationContext.cacheDir, "http_cache")
    }

    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .apply { cacheDir?.let { cache(Cache(it, 10L * 1024 * 1024)) } }
            .addInterceptor(ServerRedirectInterceptor)
            .build()
    }

    private object ServerRedirectInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val request = chain.request()
            val server = System.getProperty(SERVER_PROPERTY)?.trim()?.toHttpUrlOrNull()
                ?: return chain.proceed(request)
            val url = request.url.newBuilder()
                .scheme(server.scheme)
                .host(server.host)
                .port(server.port)
                .build()
            return chain.proceed(request.newBuilder().url(url).build())
        }
    }
}
