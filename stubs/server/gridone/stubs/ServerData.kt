/*
 * Replacement server (stand-in): the data files in stubs/server/data and what follows from them —
 * session results with points from scoring.json, and standings summed from those results.
 */
package gridone.stubs

import java.io.File
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

class ServerData(
    val drivers: List<JsonObject>,
    val constructors: List<JsonObject>,
    val circuits: List<JsonObject>,
    val meetings: List<JsonObject>,
    val news: List<JsonObject>,
    val scoring: JsonObject,
    val billing: JsonObject,
    val accounts: JsonObject,
    val appVersions: JsonObject,
) {
    /** The server's clock; `gridone.server.now` (an ISO instant) sets it for tests. */
    val now: Instant = System.getProperty("gridone.server.now")?.let(Instant::parse) ?: Instant.now()

    fun driver(id: String?) = drivers.firstOrNull { it.string("driver_id") == id }
    fun constructor(id: String?) = constructors.firstOrNull { it.string("constructor_id") == id }
    fun circuit(id: String?) = circuits.firstOrNull { it.string("circuit_id") == id }
    fun meeting(id: Int) = meetings.firstOrNull { it.int("id") == id }

    val seasons: List<Int> get() = meetings.mapNotNull { it.int("season_year") }.distinct().sorted()

    /** The season asked for, else the latest season that has started, else the first one. */
    fun season(requested: Int?): Int = requested
        ?: meetings.filter { m -> sessions(m).any { started(it) } }.mapNotNull { it.int("season_year") }.maxOrNull()
        ?: seasons.firstOrNull() ?: 0

    fun seasonMeetings(year: Int): List<JsonObject> =
        meetings.filter { it.int("season_year") == year }.sortedBy { it.int("round") ?: Int.MAX_VALUE }

    fun sessions(meeting: JsonObject): List<JsonObject> =
        meeting["sessions"]?.jsonArray.orEmpty().map { it.jsonObject }.sortedBy { it.string("date_start") }

    fun session(meeting: JsonObject, type: String): JsonObject? = sessions(meeting).firstOrNull { it.string("session_type") == type }

    fun started(session: JsonObject) = session.instant("date_start")?.let { !it.isAfter(now) } ?: false
    fun ended(session: JsonObject) = session.instant("date_end")?.let { !it.isAfter(now) } ?: false

    fun meetingEnd(meeting: JsonObject): String? = sessions(meeting).mapNotNull { it.string("date_end") }.maxOrNull()

    /** A finished meeting: its race is over. */
    fun finished(meeting: JsonObject) = session(meeting, "Race")?.let(::ended) ?: false

    /** The results of a session that has ended, in finishing order, with points and constructor filled in. */
    fun results(meeting: JsonObject, session: JsonObject): List<Result> {
        if (!ended(session)) return emptyList()
        val type = session.string("session_type").orEmpty()
        val table = when (type) {
            "Race" -> scoring["race"]
            "Sprint" -> scoring["sprint"]
            else -> null
        }?.jsonArray?.map { (it as JsonPrimitive).doubleOrNull ?: 0.0 }
        return session["results"]?.jsonArray.orEmpty().mapIndexed { index, element ->
            val row = element.jsonObject
            val position = row.int("position") ?: (index + 1)
            val status = row.string("status")
            val classified = status == null || status == "Finished" || status.startsWith("+")
            val driverId = row.string("driver_id").orEmpty()
            Result(
                meeting = meeting,
                session = session,
                type = type,
                row = row,
                position = position,
                driverId = driverId,
                constructorId = row.string("constructor_id") ?: driver(driverId)?.string("constructor_id"),
                status = status,
                classified = classified,
                points = row.double("points") ?: table?.let { if (classified) it.getOrNull(position - 1) ?: 0.0 else 0.0 },
            )
        }
    }

    /** Every Race and Sprint result of the season (or of every season when year is null). */
    fun scoringResults(year: Int?): List<Result> = meetings
        .filter { year == null || it.int("season_year") == year }
        .flatMap { m -> sessions(m).filter { it.string("session_type") in setOf("Race", "Sprint") }.flatMap { results(m, it) } }

    fun qualifyingResults(year: Int?): List<Result> = meetings
        .filter { year == null || it.int("season_year") == year }
        .flatMap { m -> session(m, "Qualifying")?.let { results(m, it) }.orEmpty() }

    fun driverStandings(year: Int): List<Standing> =
        standings(scoringResults(year), qualifyingResults(year)) { it.driverId }
            .map { s -> s.copy(constructorId = lastConstructor(year, s.id)) }

    fun constructorStandings(year: Int): List<Standing> =
        standings(scoringResults(year), qualifyingResults(year)) { it.constructorId.orEmpty() }

    fun lastConstructor(year: Int?, driverId: String): String? =
        scoringResults(year).filter { it.driverId == driverId }.lastOrNull()?.constructorId
            ?: driver(driverId)?.string("constructor_id")

    private fun standings(results: List<Result>, qualifying: List<Result>, key: (Result) -> String): List<Standing> {
        val grouped = results.groupBy(key)
        val rows = grouped.map { (id, rs) ->
            val race = rs.filter { it.type == "Race" }
            Standing(
                id = id,
                position = 0,
                points = rs.sumOf { it.points ?: 0.0 },
                wins = race.count { it.classified && it.position == 1 },
                podiums = race.count { it.classified && it.position <= 3 },
                poles = qualifying.count { key(it) == id && it.position == 1 },
                dnfs = race.count { !it.classified },
                finishes = race.filter { it.classified }.map { it.position }.sorted(),
                constructorId = null,
            )
        }
        // Points, then countback on race finishes (most wins, then most seconds, ...).
        val order = compareByDescending<Standing> { it.points }.thenComparator { a, b ->
            for (p in 1..30) {
                val c = b.finishes.count { it == p } - a.finishes.count { it == p }
                if (c != 0) return@thenComparator c
            }
            a.id.compareTo(b.id)
        }
        return rows.sortedWith(order).mapIndexed { i, s -> s.copy(position = i + 1) }
    }

    data class Result(
        val meeting: JsonObject,
        val session: JsonObject,
        val type: String,
        val row: JsonObject,
        val position: Int,
        val driverId: String,
        val constructorId: String?,
        val status: String?,
        val classified: Boolean,
        val points: Double?,
    ) {
        val positionText: String get() = row.string("position_text") ?: if (classified) position.toString() else status.orEmpty()
    }

    data class Standing(
        val id: String,
        val position: Int,
        val points: Double,
        val wins: Int,
        val podiums: Int,
        val poles: Int,
        val dnfs: Int,
        val finishes: List<Int>,
        val constructorId: String?,
    )

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        fun load(dir: File): ServerData {
            fun read(name: String): JsonElement = json.parseToJsonElement(File(dir, name).readText())
            fun list(name: String) = read(name).jsonArray.map { it.jsonObject }
            return ServerData(
                drivers = list("drivers.json"),
                constructors = list("constructors.json"),
                circuits = list("circuits.json"),
                meetings = list("meetings.json"),
                news = list("news.json"),
                scoring = read("scoring.json").jsonObject,
                billing = read("billing.json").jsonObject,
                accounts = read("accounts.json").jsonObject,
                appVersions = read("app-version.json").jsonObject,
            )
        }
    }
}

fun JsonObject.prim(key: String): JsonPrimitive? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }
fun JsonObject.string(key: String): String? = prim(key)?.content
fun JsonObject.int(key: String): Int? = prim(key)?.intOrNull
fun JsonObject.long(key: String): Long? = prim(key)?.longOrNull
fun JsonObject.double(key: String): Double? = prim(key)?.doubleOrNull
fun JsonObject.bool(key: String): Boolean? = prim(key)?.booleanOrNull
fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
fun JsonObject.arr(key: String): JsonArray = this[key] as? JsonArray ?: JsonArray(emptyList())
fun JsonObject.instant(key: String): Instant? = string(key)?.let { runCatching { Instant.parse(it) }.getOrNull() }

/** A text that the data gives either plainly or per language (`{"en": ..., "zh": ..., "ja": ...}`). */
fun JsonObject.text(key: String, locale: String?): String? = when (val v = this[key]) {
    is JsonObject -> (v[locale ?: "en"] ?: v["en"] ?: v.values.firstOrNull())?.let { (it as? JsonPrimitive)?.content }
    is JsonPrimitive -> if (v is JsonNull) null else v.content
    else -> null
}
