package com.daltavan.f1.data

import com.daltavan.f1.data.remote.HttpClientProvider
import gridone.stubs.ReplacementServer
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray

/** Starts the replacement server once per test run and points the app's HTTP client at it. */
object ServerTestSupport {
    val server: ReplacementServer by lazy { ReplacementServer.start(0) }

    fun start(): ReplacementServer = server.also {
        System.setProperty(HttpClientProvider.SERVER_PROPERTY, it.baseUrl)
    }

    /** The live session's replay from its start (the server's clock), one frame every [frameMs]. */
    fun startLiveReplay(frameMs: Int): ReplacementServer {
        System.setProperty("gridone.server.now", "2025-04-06T05:00:10Z")
        System.setProperty("gridone.server.live.frameMs", frameMs.toString())
        return start()
    }

    fun dataFile(name: String): JsonArray =
        Json.parseToJsonElement(File(server.dataDir, name).readText()).jsonArray
}
