/*
 * Builds a Connect RPC client for the live timing service over the shared OkHttp client. Two
 * derived OkHttp clients go into ConnectOkHttpClient: one with 10-second connect, read and write
 * timeouts for ordinary calls, and one for streams with the read timeout turned off. Messages are
 * serialized with the Java protobuf runtime, and I/O runs on Dispatchers.IO. Each call to create
 * builds fresh clients.
 */
package com.daltavan.f1.data.remote

import com.connectrpc.ProtocolClientConfig
import com.connectrpc.extensions.GoogleJavaProtobufStrategy
import com.connectrpc.impl.ProtocolClient
import com.connectrpc.okhttp.ConnectOkHttpClient

import f1.live.v1.LiveServiceClient
import f1.live.v1.LiveServiceClientInterface

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers

object LiveConnectClientFactory {
    fun create(): LiveServiceClientInterface {
        val baseClient = HttpClientProvider.client
        // newBuilder leaves the shared base client unchanged.
        val connectClient = baseClient.newBuilder()
            .connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(10L, TimeUnit.SECONDS)
            .writeTimeout(10L, TimeUnit.SECONDS)
            .build()
        // Streaming calls must not time out while waiting for the next message.
        val streamingClient = connectClient.newBuilder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()

        return LiveServiceClient(
            ProtocolClient(
                httpClient = ConnectOkHttpClient(
                    connectClient,
                    streamingClient,
                ),
                ProtocolClientConfig(
                    host = "https://api.live-timing.example",
                    serializationStrategy = GoogleJavaProtobufStrategy(),
                    ioCoroutineContext = Dispatchers.IO,
                ),
            ),
        )
    }
}
