/*
 * Replacement for the live-timing server (a stand-in, not part of the app): answers the Connect RPC
 * service f1.live.v1.LiveService (Connect protocol, binary protobuf) that the app reaches at
 * api.live-timing.example. GetSession offers a connection token while the session in
 * stubs/server/data/live-session.json is on by the server clock, otherwise retry_after_seconds.
 * Subscribe replays that session from its lap times: timing, board and position frames (positions on
 * the track outline, which rides along in the position data), a heartbeat whenever nothing else was
 * sent for 5 s, and SESSION_ENDED once every car has finished. The clock is `gridone.server.now`
 * (an ISO instant) when set; `gridone.server.live.frameMs` overrides the frame interval.
 */
package gridone.stubs

import com.google.protobuf.ByteString
import com.google.protobuf.MessageLite
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import f1.live.v1.Live
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class LiveTimingConnectApi(private val dataDir: File) : HttpHandler {
    /** Issued connection tokens and their expiry (epoch ms, server clock). */
    private val tokens = ConcurrentHashMap<String, Long>()

    override fun handle(exchange: HttpExchange) {
        try {
            when (exchange.requestURI.path) {
                "$SERVICE/GetSession" -> getSession(exchange)
                "$SERVICE/Subscribe" -> subscribe(exchange)
                else -> unaryError(exchange, 404, "unimplemented", "${exchange.requestURI.path} is not a LiveService method")
            }
        } catch (_: IOException) {
            // The client went away mid-stream.
        } finally {
            exchange.close()
        }
    }

    private fun getSession(exchange: HttpExchange) {
        val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        if (!contentType.startsWith("application/proto")) {
            return unaryError(exchange, 415, "invalid_argument", "only application/proto is served")
        }
        val request = Live.GetSessionRequest.parseFrom(exchange.requestBody.readBytes())
        val session = LiveSession.load(dataDir)
        val now = clock()
        val response = Live.GetSessionResponse.newBuilder()
        if (request.namespace == Live.Namespace.PRODUCTION && session.isOn(now)) {
            val token = UUID.randomUUID().toString()
            tokens[token] = now.toEpochMilli() + session.tokenTtlSeconds * 1000L
            response.setAvailable(true)
                .setConnectionToken(token)
                .setTokenExpiresInSeconds(session.tokenTtlSeconds)
                .addAllAvailableTopics(TOPICS)
        } else {
            // Before the start: until the start (at least 5 s). Afterwards nothing is scheduled.
            val untilStart = Duration.between(now, session.start).seconds
            response.setAvailable(false)
                .setRetryAfterSeconds(if (untilStart > 0) untilStart.coerceIn(5, Int.MAX_VALUE.toLong()).toInt() else 3600)
        }
        val body = response.build().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/proto")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun subscribe(exchange: HttpExchange) {
        val input = DataInputStream(ByteArrayInputStream(exchange.requestBody.readBytes()))
        val request = runCatching {
            // The flag byte of the request envelope is read and dropped, so this stub parses every
            // payload as uncompressed protobuf; in the Connect protocol, bit 0 of that byte marks
            // a compressed message.
            input.readUnsignedByte()
            Live.SubscribeRequest.parseFrom(ByteArray(input.readInt()).also(input::readFully))
        }.getOrNull()
        exchange.responseHeaders.add("Content-Type", "application/connect+proto")
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val now = clock()
        if (request == null) return endStream(out, "invalid_argument", "expected one enveloped SubscribeRequest")
        if (token == null || (tokens[token] ?: 0L) <= now.toEpochMilli()) {
            return endStream(out, "unauthenticated", "unknown or expired connection token")
        }
        val session = LiveSession.load(dataDir)
        val topics = request.topicsList.filter { it in TOPICS }.toSet()
        val frameMs = System.getProperty("gridone.server.live.frameMs")?.toLongOrNull() ?: session.frameIntervalMs
        send(out, event { it.setSystem(system(Live.SystemEvent.Type.WELCOME, "f1.live.v1 replay")) })
        send(out, event { it.setSystem(system(Live.SystemEvent.Type.SUBSCRIBED, "").toBuilder().addAllTopics(topics).build()) })
        var lastSent = System.currentTimeMillis()
        // A subscription made part-way through the session window starts part-way through the replay.
        val firstFrame = (session.lastFrame * session.fractionElapsed(now)).toInt()
        for (frame in firstFrame..session.lastFrame) {
            val timing = session.timingAt(frame).toString().toByteArray()
            if (Live.Topic.LIVE_TIMING in topics) send(out, data(Live.Topic.LIVE_TIMING, timing))
            if (Live.Topic.LIVE_TIMING_BOARD in topics) send(out, data(Live.Topic.LIVE_TIMING_BOARD, timing))
            if (Live.Topic.LIVE_POSITION in topics) {
                send(out, data(Live.Topic.LIVE_POSITION, session.positionsAt(frame).toString().toByteArray()))
            }
            lastSent = System.currentTimeMillis()
            // Waits out the frame interval, sending a heartbeat whenever 5 s pass without an event.
            val due = lastSent + frameMs
            while (frame < session.lastFrame && System.currentTimeMillis() < due) {
                Thread.sleep(minOf(due - System.currentTimeMillis(), HEARTBEAT_MS).coerceAtLeast(1))
                if (System.currentTimeMillis() - lastSent >= HEARTBEAT_MS) {
                    send(out, event { it.setHeartbeat(Live.Heartbeat.getDefaultInstance()) })
                    lastSent = System.currentTimeMillis()
                }
            }
        }
        send(out, event { it.setSystem(system(Live.SystemEvent.Type.SESSION_ENDED, "${session.sessionName} finished")) })
        endStream(out, null, null)
    }

    private fun unaryError(exchange: HttpExchange, status: Int, code: String, message: String) {
        val body = buildJsonObject { put("code", code); put("message", message) }.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun endStream(out: OutputStream, code: String?, message: String?) {
        val json = if (code == null) "{}" else buildJsonObject {
            putJsonObject("error") { put("code", code); put("message", message.orEmpty()) }
        }.toString()
        frame(out, 0x02, json.toByteArray())
    }

    private fun send(out: OutputStream, message: MessageLite) = frame(out, 0x00, message.toByteArray())

    /** A Connect envelope: one flag byte, a big-endian length, the payload. */
    private fun frame(out: OutputStream, flags: Int, payload: ByteArray) {
        out.write(ByteBuffer.allocate(5 + payload.size).put(flags.toByte()).putInt(payload.size).put(payload).array())
        out.flush()
    }

    private fun event(fill: (Live.LiveEvent.Builder) -> Unit): Live.LiveEvent =
        Live.LiveEvent.newBuilder().also(fill).build()

    private fun data(topic: Live.Topic, payload: ByteArray) = event {
        it.setData(Live.LiveDataEvent.newBuilder().setTopic(topic).setData(ByteString.copyFrom(payload)))
    }

    private fun system(type: Live.SystemEvent.Type, message: String): Live.SystemEvent =
        Live.SystemEvent.newBuilder().setType(type).setMessage(message).build()

    companion object {
        const val SERVICE = "/f1.live.v1.LiveService"
        private const val HEARTBEAT_MS = 5_000L
        private val TOPICS = listOf(Live.Topic.LIVE_TIMING, Live.Topic.LIVE_TIMING_BOARD, Live.Topic.LIVE_POSITION)

        fun clock(): Instant = System.getProperty("gridone.server.now")?.let(Instant::parse) ?: Instant.now()
    }
}

/** The session in live-session.json and the frames computed from its lap times. */
private class LiveSession(private val json: JsonObject) {
    val sessionName = json.text("session_name")
    val start: Instant = Instant.parse(json.text("date_start"))
    private val end: Instant = Instant.parse(json.text("date_end"))
    val tokenTtlSeconds = json.getValue("token_expires_in_seconds").jsonPrimitive.int
    val frameIntervalMs = json.getValue("frame_interval_ms").jsonPrimitive.long
    private val frameRaceMs = json.getValue("race_seconds_per_frame").jsonPrimitive.long * 1000L
    private val totalLaps = json.getValue("total_laps").jsonPrimitive.int
    private val outline = json.getValue("track_outline").jsonArray.map { p -> p.jsonArray.map { it.jsonPrimitive.int } }
    private val drivers = json.getValue("drivers").jsonArray.map { it.jsonObject }
    private val lapTimes = drivers.map { d -> d.getValue("lap_times_ms").jsonArray.map { it.jsonPrimitive.long }.take(totalLaps) }

    /** Cumulative race time (ms) at the end of each lap, per driver; index 0 is the start. */
    private val lapEnds = lapTimes.map { laps -> laps.runningFold(0L) { total, lap -> total + lap } }
    val lastFrame: Int = (lapEnds.maxOf { it.last() } / frameRaceMs + 1).toInt()

    fun isOn(now: Instant) = !now.isBefore(start) && now.isBefore(end)

    fun fractionElapsed(now: Instant): Double =
        (Duration.between(start, now).toMillis().toDouble() / Duration.between(start, end).toMillis()).coerceIn(0.0, 1.0)

    private class Progress(val index: Int, val completed: Int, val fraction: Double, val finished: Boolean) {
        val distance get() = completed + fraction
    }

    private fun progressAt(frame: Int): List<Progress> {
        val raceMs = frame * frameRaceMs
        return drivers.indices.map { i ->
            val ends = lapEnds[i]
            val completed = ends.indexOfLast { it <= raceMs }.coerceAtMost(totalLaps)
            val finished = completed >= totalLaps
            val fraction = if (finished) 0.0 else (raceMs - ends[completed]).toDouble() / lapTimes[i][completed]
            Progress(i, completed, fraction, finished)
        }.sortedWith(compareByDescending<Progress> { it.distance }.thenBy { lapEnds[it.index][it.completed] })
    }

    /** LiveTimingData: order by distance run; gaps from the lap-end times at the same lap count. */
    fun timingAt(frame: Int): JsonObject {
        val order = progressAt(frame)
        val leader = order.first()
        val finished = order.all { it.finished }
        return buildJsonObject {
            put("gp_name", json.text("gp_name"))
            put("session_type", json.text("session_type"))
            put("session_name", sessionName)
            put("session_status", if (finished) "Finished" else "Started")
            put("track_status", "1")
            put("current_lap", (leader.completed + 1).coerceAtMost(totalLaps))
            put("total_laps", totalLaps)
            putJsonArray("drivers") {
                order.forEachIndexed { rank, p ->
                    val d = drivers[p.index]
                    val laps = lapTimes[p.index].take(p.completed)
                    add(buildJsonObject {
                        put("position", rank + 1)
                        put("racing_number", d.text("racing_number"))
                        put("tla", d.text("tla"))
                        put("full_name", d.text("full_name"))
                        put("broadcast_name", d.text("full_name").substringAfterLast(' ').uppercase())
                        put("team", d.text("team"))
                        put("team_colour", d.text("team_colour"))
                        put("best_lap_time", laps.minOrNull()?.let(::lapText).orEmpty())
                        put("last_lap_time", laps.lastOrNull()?.let(::lapText).orEmpty())
                        put("gap_to_leader", if (rank == 0) "" else gap(p, leader))
                        put("gap_to_ahead", if (rank == 0) "" else gap(p, order[rank - 1]))
                        val stint = d.getValue("tyres").jsonArray.map { it.jsonArray }
                            .lastOrNull { it[1].jsonPrimitive.int <= p.completed }
                        put("tyre_compound", stint?.get(0)?.jsonPrimitive?.content.orEmpty())
                        put("tyre_age", p.completed - (stint?.get(1)?.jsonPrimitive?.int ?: 0))
                        put("knocked_out", false)
                    })
                }
            }
        }
    }

    /** LivePositionData: each car on the outline at its fraction of the lap, with the outline. */
    fun positionsAt(frame: Int): JsonObject = buildJsonObject {
        put("timestamp", start.plusMillis(frame * frameRaceMs).toString())
        putJsonObject("drivers") {
            progressAt(frame).forEach { p ->
                val (x, y, z) = pointOnOutline(if (p.finished) 0.0 else p.fraction)
                putJsonObject(drivers[p.index].text("racing_number")) { put("x", x); put("y", y); put("z", z) }
            }
        }
        put("outline_locked", true)
        putJsonArray("track_outline") { outline.forEach { p -> addJsonArray { p.forEach { add(it) } } } }
    }

    private fun pointOnOutline(fraction: Double): List<Int> {
        val position = fraction * outline.size
        val a = outline[position.toInt() % outline.size]
        val b = outline[(position.toInt() + 1) % outline.size]
        val t = position - position.toInt()
        return a.indices.map { (a[it] + (b[it] - a[it]) * t).roundToInt() }
    }

    /** A lap or more behind shows laps; otherwise the time between both cars at the lap the later one last finished. */
    private fun gap(p: Progress, ahead: Progress): String {
        val lapsBehind = (ahead.distance - p.distance).toInt()
        if (lapsBehind >= 1) return "+$lapsBehind LAP" + if (lapsBehind > 1) "S" else ""
        if (p.completed == 0) return ""
        val ms = (lapEnds[p.index][p.completed] - lapEnds[ahead.index][p.completed]).coerceAtLeast(0)
        return "+%d.%03d".format(ms / 1000, ms % 1000)
    }

    private fun lapText(ms: Long) = "%d:%02d.%03d".format(ms / 60_000, ms / 1000 % 60, ms % 1000)

    companion object {
        fun load(dataDir: File): LiveSession =
            LiveSession(Json.parseToJsonElement(File(dataDir, "live-session.json").readText()).jsonObject)
    }
}

private fun JsonObject.text(name: String): String = getValue(name).jsonPrimitive.content
