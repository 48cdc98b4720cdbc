/*
 * Replacement server (stand-in): the F1 data API, /api/v1/f1/..., computed from the data files.
 * Answers are bare JSON values, snake_case keys, dates as full UTC instants.
 */
package gridone.stubs

import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class F1Api(private val data: ServerData, private val request: Request) {
    private val locale = request.q("locale")
    private val seasonParam = request.q("season_year")?.let { it.toIntOrNull() ?: throw BadRequest("season_year must be a year") }

    fun handle(path: String): Reply {
        val parts = path.trim('/').split('/').filter { it.isNotEmpty() }
        return when {
            parts == listOf("meetings") -> Reply.json(meetingList())
            parts == listOf("meetings", "finished") -> Reply.json(finishedMeetings())
            parts.size == 2 && parts[0] == "meetings" -> withMeeting(parts[1]) { meetingDetail(it) }
            parts.size == 3 && parts[0] == "meetings" && parts[2] == "results" -> withMeeting(parts[1]) { meetingResults(it) }
            parts.size == 3 && parts[0] == "meetings" && parts[2] == "starting-grid" -> withMeeting(parts[1]) { startingGrid(it) }
            parts.size == 2 && parts[0] == "circuits" ->
                data.circuit(parts[1])?.let { Reply.json(circuitRow(it, withOutline = true)) } ?: Reply.notFound("circuit")
            parts == listOf("drivers", "standings") -> Reply.json(driverStandings())
            parts == listOf("constructors", "standings") -> Reply.json(constructorStandings())
            parts.size == 3 && parts[0] == "drivers" && parts[2] == "favorite-card" -> withDriver(parts[1]) { driverCard(it) }
            parts.size == 3 && parts[0] == "constructors" && parts[2] == "favorite-card" -> withConstructor(parts[1]) { constructorCard(it) }
            parts.size == 2 && parts[0] == "drivers" -> withDriver(parts[1]) { driverDetail(it) }
            parts.size == 2 && parts[0] == "constructors" -> withConstructor(parts[1]) { constructorDetail(it) }
            parts.size == 3 && parts[0] == "constructors" && parts[2] == "drivers" -> withConstructor(parts[1]) { constructorDrivers(it) }
            parts.size == 3 && parts[0] == "drivers" && parts[2] == "season-points" -> withDriver(parts[1]) { seasonPoints(it) }
            parts == listOf("news", "feed") -> Reply.json(newsFeed())
            parts == listOf("news") -> Reply.json(newsPage())
            parts.size == 2 && parts[0] == "news" ->
                parts[1].toIntOrNull()?.let { id -> data.news.firstOrNull { it.int("id") == id } }
                    ?.let { Reply.json(newsItem(it)) } ?: Reply.notFound("news item")
            else -> Reply.notFound(path)
        }
    }

    private fun withMeeting(id: String, block: (JsonObject) -> JsonElement): Reply =
        id.toIntOrNull()?.let(data::meeting)?.let { Reply.json(block(it)) } ?: Reply.notFound("meeting")

    private fun withDriver(id: String, block: (JsonObject) -> JsonElement): Reply =
        data.driver(id)?.let { Reply.json(block(it)) } ?: Reply.notFound("driver")

    private fun withConstructor(id: String, block: (JsonObject) -> JsonElement): Reply =
        data.constructor(id)?.let { Reply.json(block(it)) } ?: Reply.notFound("constructor")

    // ---- meetings ----

    private fun JsonObjectBuilder.meetingFields(m: JsonObject) {
        put("id", m.int("id"))
        put("season_year", m.int("season_year"))
        put("round", m.int("round"))
        put("race_name", m.text("race_name", locale))
        put("official_name", m.text("official_name", locale))
        put("location", m.text("location", locale))
        put("country_name", m.text("country_name", locale))
        put("country_code", m.string("country_code"))
        put("total_laps", m.int("total_laps"))
    }

    private fun sessionRow(s: JsonObject) = buildJsonObject {
        put("id", s.int("id"))
        put("session_name", s.text("session_name", locale))
        put("session_type", s.string("session_type"))
        put("session_name_key", s.string("session_name_key"))
        put("date_start", s.string("date_start"))
        put("date_end", s.string("date_end"))
    }

    private fun circuitBrief(m: JsonObject) = data.circuit(m.string("circuit_id"))?.let { c ->
        buildJsonObject {
            put("circuit_id", c.string("circuit_id"))
            put("circuit_name", c.text("circuit_name", locale))
        }
    }

    private fun circuitRow(c: JsonObject, withOutline: Boolean) = buildJsonObject {
        put("circuit_id", c.string("circuit_id"))
        put("circuit_name", c.text("circuit_name", locale))
        put("locality", c.text("locality", locale))
        put("country", c.text("country", locale))
        put("circuit_type", c.text("circuit_type", locale))
        put("circuit_image_url", c.string("circuit_image_url"))
        put("circuit_length", c.double("circuit_length"))
        put("number_of_corners", c.int("number_of_corners"))
        put("lap_record", c.string("lap_record"))
        put("lap_record_year", c.int("lap_record_year"))
        put("lap_record_driver_given_name", c.string("lap_record_driver_given_name"))
        put("lap_record_driver_family_name", c.string("lap_record_driver_family_name"))
        put("lat", c.double("lat"))
        put("lng", c.double("lng"))
        if (withOutline) c.obj("track_outline")?.let { put("track_outline", it) }
    }

    private fun meetingList(): JsonArray = buildJsonArray {
        data.seasonMeetings(data.season(seasonParam)).forEach { m ->
            add(buildJsonObject {
                meetingFields(m)
                circuitBrief(m)?.let { put("circuits", it) }
                put("sessions", JsonArray(data.sessions(m).map(::sessionRow)))
            })
        }
    }

    private fun finishedMeetings(): JsonArray = buildJsonArray {
        data.seasonMeetings(data.season(seasonParam)).filter(data::finished).forEach { m ->
            val race = data.session(m, "Race")!!
            add(buildJsonObject {
                meetingFields(m)
                put("race_date", race.string("date_start"))
                put("date_end", data.meetingEnd(m))
                put("race_session_date_end", race.string("date_end"))
                circuitBrief(m)?.let { put("circuits", it) }
                put("race_podium", JsonArray(resultRows(m, race).take(3)))
            })
        }
    }

    private fun meetingDetail(m: JsonObject) = buildJsonObject {
        meetingFields(m)
        data.circuit(m.string("circuit_id"))?.let { put("circuits", circuitRow(it, withOutline = false)) }
        put("sessions", JsonArray(data.sessions(m).map(::sessionRow)))
    }

    private fun meetingResults(m: JsonObject) = buildJsonObject {
        put("id", m.int("id"))
        put("season_year", m.int("season_year"))
        put("round", m.int("round"))
        put("race_name", m.text("race_name", locale))
        put("date_end", data.meetingEnd(m))
        put("sessions", buildJsonArray {
            data.sessions(m).filter(data::ended).forEach { s ->
                add(buildJsonObject {
                    sessionRow(s).forEach { (k, v) -> put(k, v) }
                    put("results", JsonArray(resultRows(m, s)))
                })
            }
        })
    }

    private fun driverRef(driverId: String) = data.driver(driverId)?.let { d ->
        buildJsonObject {
            put("driver_id", d.string("driver_id"))
            put("code", d.string("code"))
            put("given_name", d.text("given_name", locale))
            put("family_name", d.text("family_name", locale))
            put("permanent_number", d.int("permanent_number"))
            put("headshot_url", d.string("headshot_url"))
            put("nationality", d.text("nationality", locale))
        }
    }

    private fun constructorRef(constructorId: String?) = data.constructor(constructorId)?.let { c ->
        buildJsonObject {
            put("constructor_id", c.string("constructor_id"))
            put("name", c.text("name", locale))
            put("nationality", c.text("nationality", locale))
        }
    }

    private fun resultRows(m: JsonObject, s: JsonObject): List<JsonObject> {
        val results = data.results(m, s)
        val leaderMs = results.firstOrNull()?.row?.long("duration_ms")
        var aheadMs: Long? = null
        return results.map { r ->
            val ms = r.row.long("duration_ms")
            val gapLeader = if (ms != null && leaderMs != null) (ms - leaderMs) / 1000.0 else null
            val gapAhead = if (ms != null && aheadMs != null) (ms - aheadMs!!) / 1000.0 else null
            if (ms != null) aheadMs = ms
            buildJsonObject {
                put("position", r.position)
                put("position_text", r.positionText)
                put("driver_number", data.driver(r.driverId)?.int("permanent_number"))
                put("points", r.points)
                put("laps", r.row.int("laps") ?: m.int("total_laps").takeIf { r.type == "Race" && ms != null })
                put("duration_ms", ms)
                put("time_text", r.row.string("time_text") ?: timeText(ms, gapLeader, r))
                put("gap_to_leader", gapLeader)
                put("gap_to_ahead", gapAhead)
                put("fastest_lap_time", r.row.string("fastest_lap_time"))
                put("fastest_lap_number", r.row.int("fastest_lap_number"))
                for (q in listOf("q1_time", "q2_time", "q3_time")) put(q, r.row.string(q))
                for (q in listOf("q1_laps", "q2_laps", "q3_laps")) put(q, r.row.int(q))
                put("grid", r.row.int("grid"))
                put("status", r.status)
                driverRef(r.driverId)?.let { put("drivers", it) }
                constructorRef(r.constructorId)?.let { put("constructors", it) }
                r.row["stints"]?.let { put("stints", it) }
            }
        }
    }

    private fun timeText(ms: Long?, gapToLeader: Double?, r: ServerData.Result): String? = when {
        ms == null -> r.row.string("q3_time") ?: r.row.string("q2_time") ?: r.row.string("q1_time") ?: r.status
        gapToLeader == null || gapToLeader == 0.0 -> {
            val h = ms / 3_600_000
            val m = ms / 60_000 % 60
            val s = ms / 1000 % 60
            "%d:%02d:%02d.%03d".format(h, m, s, ms % 1000)
        }
        else -> "+%.3fs".format(java.util.Locale.ROOT, gapToLeader)
    }

    private fun startingGrid(m: JsonObject): JsonElement {
        val type = request.q("session_type") ?: "Race"
        val session = data.session(m, type)
        val qualifyingType = if (type == "Sprint") "Sprint Qualifying" else "Qualifying"
        val qualifying = data.session(m, qualifyingType)?.let { data.results(m, it) }.orEmpty()
        val raceResults = session?.let { data.results(m, it) }.orEmpty()
        // The grid of a run race is its results' grid column; before that it is the qualifying order.
        val grid: List<Pair<Int, String>> = raceResults.mapNotNull { r -> r.row.int("grid")?.let { it to r.driverId } }
            .ifEmpty { qualifying.map { it.position to it.driverId } }
            .sortedBy { it.first }
        return buildJsonObject {
            put("meeting_id", m.int("id"))
            put("session_id", session?.int("id"))
            put("session_type", type)
            put("grid_status", if (raceResults.isNotEmpty()) "final" else if (grid.isNotEmpty()) "provisional" else "unavailable")
            put("session_date_end", session?.string("date_end"))
            put("is_available", grid.isNotEmpty())
            put("grid", buildJsonArray {
                grid.forEach { (position, driverId) ->
                    val q = qualifying.firstOrNull { it.driverId == driverId }
                    add(buildJsonObject {
                        put("position", position)
                        put("driver_number", data.driver(driverId)?.int("permanent_number"))
                        put("is_pit_lane", false)
                        put("grid_box", position)
                        put("qualifying_position", q?.position)
                        put("grid_penalty", q?.let { position - it.position }?.takeIf { it > 0 })
                        put("position_change", q?.let { it.position - position })
                        val lap = q?.let { it.row.string("q3_time") ?: it.row.string("q2_time") ?: it.row.string("q1_time") }
                        put("lap_time", lap)
                        put("lap_duration", lap?.let(::lapSeconds))
                        driverRef(driverId)?.let { put("drivers", it) }
                        constructorRef(q?.constructorId ?: data.driver(driverId)?.string("constructor_id"))?.let { put("constructors", it) }
                    })
                }
            })
        }
    }

    private fun lapSeconds(text: String): Double? {
        val minutes = text.substringBefore(':', "0").toIntOrNull() ?: return null
        val seconds = text.substringAfter(':').toDoubleOrNull() ?: return null
        return minutes * 60 + seconds
    }

    // ---- standings ----

    private fun driverStandingRow(s: ServerData.Standing, d: JsonObject) = buildJsonObject {
        put("position", s.position)
        put("points", s.points)
        put("wins", s.wins)
        put("podiums", s.podiums)
        put("pole_positions", s.poles)
        put("dnfs", s.dnfs)
        put("driver_id", d.string("driver_id"))
        put("code", d.string("code"))
        put("given_name", d.text("given_name", locale))
        put("family_name", d.text("family_name", locale))
        put("nationality", d.text("nationality", locale))
        put("permanent_number", d.int("permanent_number"))
        put("headshot_url", d.string("headshot_url"))
        put("constructor_id", s.constructorId)
        put("constructor_name", data.constructor(s.constructorId)?.text("name", locale))
    }

    private fun driverStandings() = buildJsonArray {
        data.driverStandings(data.season(seasonParam)).forEach { s ->
            data.driver(s.id)?.let { add(driverStandingRow(s, it)) }
        }
    }

    private fun constructorStandings() = buildJsonArray {
        data.constructorStandings(data.season(seasonParam)).forEach { s ->
            val c = data.constructor(s.id) ?: return@forEach
            add(buildJsonObject {
                put("position", s.position)
                put("points", s.points)
                put("wins", s.wins)
                put("podiums", s.podiums)
                put("pole_positions", s.poles)
                put("constructor_id", s.id)
                put("name", c.text("name", locale))
                put("nationality", c.text("nationality", locale))
                put("chassis", c.string("chassis"))
            })
        }
    }

    // ---- favourite cards ----

    private val limit: Int get() = (request.q("limit")?.toIntOrNull() ?: 5).coerceIn(1, 20)

    private fun JsonObjectBuilder.raceFields(m: JsonObject) {
        put("meeting_id", m.int("id"))
        put("round", m.int("round"))
        put("race_name", m.text("race_name", locale))
        put("race_date", data.session(m, "Race")?.string("date_start"))
        put("country_name", m.text("country_name", locale))
        put("country_code", m.string("country_code"))
    }

    private fun driverCard(d: JsonObject): JsonElement {
        val year = data.season(seasonParam)
        val id = d.string("driver_id")!!
        val standing = data.driverStandings(year).firstOrNull { it.id == id }
        val races = data.seasonMeetings(year).filter(data::finished).reversed().take(limit)
        return buildJsonObject {
            put("driver_id", id)
            put("code", d.string("code"))
            put("given_name", d.text("given_name", locale))
            put("family_name", d.text("family_name", locale))
            put("permanent_number", d.int("permanent_number"))
            put("headshot_url", d.string("headshot_url"))
            put("nationality", d.text("nationality", locale))
            val constructorId = standing?.constructorId ?: data.lastConstructor(year, id)
            put("constructor_id", constructorId)
            put("constructor_name", data.constructor(constructorId)?.text("name", locale))
            put("season_year", year)
            put("position", standing?.position)
            put("points", standing?.points ?: 0.0)
            put("wins", standing?.wins ?: 0)
            put("podiums", standing?.podiums ?: 0)
            put("recent_races", buildJsonArray {
                races.forEach { m ->
                    val r = data.results(m, data.session(m, "Race")!!).firstOrNull { it.driverId == id }
                    add(buildJsonObject {
                        raceFields(m)
                        put("position", r?.position)
                        put("position_text", r?.positionText)
                        put("points", r?.points)
                        put("status", r?.status)
                    })
                }
            })
        }
    }

    private fun constructorCard(c: JsonObject): JsonElement {
        val year = data.season(seasonParam)
        val id = c.string("constructor_id")!!
        val standing = data.constructorStandings(year).firstOrNull { it.id == id }
        val teamResults = data.scoringResults(year).filter { it.constructorId == id }
        val teamPoints = teamResults.sumOf { it.points ?: 0.0 }
        val driverStandings = data.driverStandings(year)
        val races = data.seasonMeetings(year).filter(data::finished).reversed().take(limit)
        return buildJsonObject {
            put("constructor_id", id)
            put("name", c.text("name", locale))
            put("chassis", c.string("chassis"))
            put("nationality", c.text("nationality", locale))
            put("season_year", year)
            put("position", standing?.position)
            put("points", standing?.points ?: 0.0)
            put("wins", standing?.wins ?: 0)
            put("podiums", standing?.podiums ?: 0)
            put("drivers_contribution", buildJsonArray {
                teamResults.groupBy { it.driverId }
                    .map { (driverId, rs) -> driverId to rs.sumOf { it.points ?: 0.0 } }
                    .sortedByDescending { it.second }
                    .forEach { (driverId, points) ->
                        val d = data.driver(driverId) ?: return@forEach
                        add(buildJsonObject {
                            put("driver_id", driverId)
                            put("code", d.string("code"))
                            put("given_name", d.text("given_name", locale))
                            put("family_name", d.text("family_name", locale))
                            put("permanent_number", d.int("permanent_number"))
                            put("headshot_url", d.string("headshot_url"))
                            put("position", driverStandings.firstOrNull { it.id == driverId }?.position)
                            put("points", points)
                            put("percentage", if (teamPoints > 0) (points * 1000 / teamPoints).roundToLong() / 10.0 else 0.0)
                        })
                    }
            })
            put("recent_races", buildJsonArray {
                races.forEach { m ->
                    val rs = data.results(m, data.session(m, "Race")!!).filter { it.constructorId == id }
                    add(buildJsonObject {
                        raceFields(m)
                        put("position", rs.filter { it.classified }.minOfOrNull { it.position })
                        put("points", rs.sumOf { it.points ?: 0.0 })
                        put("driver_results", buildJsonArray {
                            rs.forEach { r ->
                                add(buildJsonObject {
                                    put("driver_id", r.driverId)
                                    put("code", data.driver(r.driverId)?.string("code"))
                                    put("position", r.position)
                                    put("points", r.points)
                                })
                            }
                        })
                    })
                }
            })
        }
    }

    // ---- detail ----

    /** Season figures with season_year; career figures (every season in the data) without. */
    private fun careerFields(b: JsonObjectBuilder, id: String, standingsOf: (Int) -> List<ServerData.Standing>, key: (ServerData.Result) -> String?) {
        val years = if (seasonParam != null) listOf(seasonParam) else data.seasons
        val rows = years.mapNotNull { y -> standingsOf(y).firstOrNull { it.id == id }?.let { y to it } }
        b.put("position", if (seasonParam != null) rows.firstOrNull()?.second?.position else null)
        b.put("points", rows.sumOf { it.second.points })
        b.put("wins", rows.sumOf { it.second.wins })
        b.put("podiums", rows.sumOf { it.second.podiums })
        b.put("pole_positions", rows.sumOf { it.second.poles })
        b.put("dnfs", rows.sumOf { it.second.dnfs })
        b.put("seasons_count", data.seasons.count { y -> data.scoringResults(y).any { key(it) == id } })
    }

    private fun driverDetail(d: JsonObject) = buildJsonObject {
        val id = d.string("driver_id")!!
        put("driver_id", id)
        put("career_start_year", d.int("career_start_year"))
        careerFields(this, id, data::driverStandings) { it.driverId }
        put("permanent_number", d.int("permanent_number"))
        put("date_of_birth", d.string("date_of_birth"))
        put("nationality", d.text("nationality", locale))
    }

    private fun constructorDetail(c: JsonObject) = buildJsonObject {
        val id = c.string("constructor_id")!!
        put("constructor_id", id)
        put("career_start_year", c.int("career_start_year"))
        careerFields(this, id, data::constructorStandings) { it.constructorId }
        put("chassis", c.string("chassis"))
        put("power_unit", c.text("power_unit", locale))
        put("team_principal", c.text("team_principal", locale))
        put("first_race_name", c.text("first_race_name", locale))
        put("constructor_championships", c.int("constructor_championships"))
        put("drivers_championships", c.int("drivers_championships"))
        put("headquarters", c.text("headquarters", locale))
    }

    private fun constructorDrivers(c: JsonObject) = buildJsonArray {
        val year = data.season(seasonParam)
        val id = c.string("constructor_id")
        val driverIds = data.scoringResults(year).filter { it.constructorId == id }.map { it.driverId }.distinct()
            .ifEmpty { data.drivers.filter { it.string("constructor_id") == id }.mapNotNull { it.string("driver_id") } }
        val standings = data.driverStandings(year)
        driverIds.mapNotNull { data.driver(it) }.forEach { d ->
            val s = standings.firstOrNull { it.id == d.string("driver_id") }
            add(buildJsonObject {
                put("driver_id", d.string("driver_id"))
                put("given_name", d.text("given_name", locale))
                put("family_name", d.text("family_name", locale))
                put("code", d.string("code"))
                put("nationality", d.text("nationality", locale))
                put("position", s?.position)
                put("points", s?.points ?: 0.0)
                put("wins", s?.wins ?: 0)
                put("podiums", s?.podiums ?: 0)
                put("pole_positions", s?.poles ?: 0)
            })
        }
    }

    private fun seasonPoints(d: JsonObject) = buildJsonArray {
        val id = d.string("driver_id")
        data.seasonMeetings(data.season(seasonParam)).forEach { m ->
            val race = data.session(m, "Race")?.let { s -> data.results(m, s).firstOrNull { it.driverId == id } }
            val sprint = data.session(m, "Sprint")?.let { s -> data.results(m, s).firstOrNull { it.driverId == id } }
            if (race == null && sprint == null) return@forEach
            add(buildJsonObject {
                put("meeting_id", m.int("id"))
                put("round", m.int("round"))
                put("race_name", m.text("race_name", locale))
                put("race_date", data.session(m, "Race")?.string("date_start"))
                put("country_name", m.text("country_name", locale))
                put("points", (race?.points ?: 0.0) + (sprint?.points ?: 0.0))
                put("sprint_points", sprint?.points)
                put("race_points", race?.points)
                put("points_status", if (race != null) "final" else "partial")
                put("position_text", race?.positionText)
                put("race_status", race?.status)
                put("sprint_position_text", sprint?.positionText)
                put("sprint_status", sprint?.status)
            })
        }
    }

    // ---- news ----

    private fun newsItem(n: JsonObject) = buildJsonObject {
        put("id", n.int("id"))
        put("title", n.text("title", locale))
        put("summary", n.text("summary", locale))
        put("content", n.text("content", locale))
        put("source_name", n.text("source_name", locale))
        put("image_url", n.string("image_url"))
        put("url", n.string("url"))
        put("original_url", n.string("original_url"))
        put("published_at", n.string("published_at"))
        put("is_hot", n.bool("is_hot"))
        put("hot_tag", n.string("hot_tag"))
        n.obj("top_reaction")?.let { put("top_reaction", it) }
        put("tags", n.arr("tags"))
    }

    private fun newsPageFields(b: JsonObjectBuilder, items: List<JsonObject>) {
        val pageSize = (request.q("page_size")?.toIntOrNull() ?: 20).coerceIn(1, 100)
        val beforeId = request.q("before_id")?.toIntOrNull()
        val sinceId = request.q("since_id")?.toIntOrNull()
        val window = items.sortedByDescending { it.int("id") }
            .filter { beforeId == null || (it.int("id") ?: 0) < beforeId }
            .filter { sinceId == null || (it.int("id") ?: 0) > sinceId }
        // With since_id the page is the newest items above it; more than a page means a gap.
        val page = window.take(pageSize)
        b.put("items", JsonArray(page.map(::newsItem)))
        b.put("next_cursor", page.lastOrNull()?.int("id").takeIf { window.size > page.size })
        b.put("prev_cursor", page.firstOrNull()?.int("id"))
        b.put("has_more", window.size > page.size)
        b.put("has_gap", sinceId != null && window.size > page.size)
        b.put("page_size", pageSize)
    }

    private fun newsFeed() = buildJsonObject {
        val tag = request.q("tag")
        val tagType = request.q("tag_type")
        val items = data.news.filter { n ->
            tag == null && tagType == null || n.arr("tags").any { t ->
                val o = t as JsonObject
                (tag == null || o.string("id") == tag) && (tagType == null || o.string("type") == tagType)
            }
        }
        // Hot items head the first page only, and are not repeated among the paged items.
        val first = request.q("before_id") == null
        val (hot, rest) = items.partition { it.bool("is_hot") == true }
        put("hot_items", JsonArray(if (first) hot.sortedByDescending { it.int("id") }.map(::newsItem) else emptyList()))
        newsPageFields(this, rest)
    }

    private fun newsPage() = buildJsonObject { newsPageFields(this, data.news) }
}
