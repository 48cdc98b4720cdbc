/*
 * Replacement server (a stand-in, not part of the app): answers on this machine for the servers the
 * app cannot reach here — the F1 data API (/api/v1/f1/...), sign-in (/api/v1/auth/...), billing
 * (/api/v1/auth/subscription/...), the version check, the Open-Meteo and OpenWeather calls, the
 * placeholder images and live timing (f1.live.v1.LiveService, see LiveTimingConnectApi). Every
 * answer is computed from the request and the files in stubs/server/data (read again on each
 * request, so a user can replace them). The app reaches it when the system
 * property `gridone.server` names it (see HttpClientProvider).
 */
package gridone.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ReplacementServer private constructor(
    private val http: HttpServer,
    private val executor: ExecutorService,
    val dataDir: File,
) {
    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://${InetAddress.getLoopbackAddress().hostAddress}:$port"

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    companion object {
        const val DEFAULT_PORT = 8787

        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0, dataDir: File = defaultDataDir()): ReplacementServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64)
            val executor = Executors.newCachedThreadPool { r -> Thread(r, "replacement-server").apply { isDaemon = true } }
            http.executor = executor
            val data = { ServerData.load(dataDir) }
            http.createContext("/", Router(data))
            // The live-timing Connect service (f1.live.v1.LiveService) has its own context.
            http.createContext("${LiveTimingConnectApi.SERVICE}/", LiveTimingConnectApi(dataDir))
            http.start()
            return ReplacementServer(http, executor, dataDir)
        }

        /** stubs/server/data, found from the project root or from app/ (where Maven runs tests). */
        @JvmStatic
        fun defaultDataDir(): File {
            System.getProperty("gridone.server.data")?.let { return File(it) }
            val candidates = listOf("stubs/server/data", "../stubs/server/data")
            return candidates.map(::File).firstOrNull { File(it, "meetings.json").isFile }?.absoluteFile
                ?: File(candidates.first()).absoluteFile
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toIntOrNull()
                ?: System.getProperty("gridone.server.port")?.toIntOrNull()
                ?: DEFAULT_PORT
            val server = start(port)
            println("Replacement server on ${server.baseUrl} (data: ${server.dataDir})")
            Thread.currentThread().join()
        }
    }
}

class Request(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: String,
) {
    fun q(name: String): String? = query[name]?.takeIf { it.isNotEmpty() }
    fun bearer(): String? = headers["authorization"]?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
}

class Reply(val status: Int, val contentType: String, val body: ByteArray) {
    companion object {
        fun json(status: Int, value: JsonElement) =
            Reply(status, "application/json; charset=utf-8", value.toString().toByteArray())

        fun json(value: JsonElement) = json(200, value)

        /** The `{code, message, data}` envelope of the account and billing endpoints. */
        fun envelope(status: Int, message: String, data: JsonElement? = null) = json(status, buildJsonObject {
            put("code", status)
            put("message", message)
            if (data != null) put("data", data)
        })

        fun notFound(what: String) = json(404, buildJsonObject {
            put("code", 404)
            put("message", "$what not found")
        })
    }
}

private class Router(private val data: () -> ServerData) : HttpHandler {
    override fun handle(exchange: HttpExchange) {
        try {
            val reply = try {
                val request = exchange.toRequest()
                route(request, data())
            } catch (e: BadRequest) {
                Reply.envelope(400, e.message ?: "bad request")
            } catch (e: Exception) {
                Reply.envelope(500, e.toString())
            }
            exchange.responseHeaders.add("Content-Type", reply.contentType)
            exchange.responseHeaders.add("Cache-Control", "no-cache")
            exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
        } finally {
            exchange.close()
        }
    }

    private fun route(request: Request, data: ServerData): Reply {
        val path = request.path
        return when {
            path.startsWith("/api/v1/f1/") -> F1Api(data, request).handle(path.removePrefix("/api/v1/f1"))
            path.startsWith("/api/v1/auth/") -> AccountApi(data, request).handle(path.removePrefix("/api/v1/auth"))
            path == "/api/v1/system/app-version" -> AccountApi(data, request).appVersion()
            path == "/v1/forecast" -> WeatherApi(data, request).openMeteo()
            path == "/data/2.5/weather" -> WeatherApi(data, request).openWeatherCurrent()
            path == "/data/2.5/forecast" -> WeatherApi(data, request).openWeatherForecast()
            path.startsWith("/images/") && path.endsWith(".png") -> Reply(200, "image/png", placeholderPng(path))
            else -> Reply.notFound(path)
        }
    }
}

class BadRequest(message: String) : Exception(message)

private fun HttpExchange.toRequest(): Request {
    val query = requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
        val name = pair.substringBefore('=')
        val value = if ('=' in pair) pair.substringAfter('=') else ""
        URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
    }
    val headers = requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.firstOrNull().orEmpty() }
    val body = requestBody.use { String(it.readBytes(), Charsets.UTF_8) }
    val path = URLDecoder.decode(requestURI.rawPath, Charsets.UTF_8)
    return Request(requestMethod.uppercase(), path, query, headers, body)
}

internal fun JsonObject?.orEmptyObject(): JsonObject = this ?: JsonObject(emptyMap())

/** A 16x16 PNG of one colour taken from the path, for the images the data names. */
private fun placeholderPng(path: String): ByteArray {
    val rgb = path.hashCode() and 0xFFFFFF
    val image = java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB)
    for (x in 0 until 16) for (y in 0 until 16) image.setRGB(x, y, rgb)
    val out = java.io.ByteArrayOutputStream()
    javax.imageio.ImageIO.write(image, "png", out)
    return out.toByteArray()
}
