/*
 * Fetches season meeting lists, finished meetings, meeting details and circuit details through
 * ApiClient, decodes the JSON with kotlinx.serialization and maps the rows into RaceSummary and
 * RaceDetailSummary values. It caches raw JSON rather than mapped objects, and only when
 * enableLocalCache is set. The cache lives in process-wide maps in the companion object and, when
 * a Context was given, in a private SharedPreferences file. Network loads evict the matching
 * memory entries before fetching, and the cached readers look in memory first and then in
 * preferences. A meeting's round is its 1-based position in its season list, so a detail load may
 * cost a second list request.
 */
package com.daltavan.f1.data.repository

import java.time.Instant
import android.content.Context
import com.daltavan.f1.data.remote.ApiClient
import com.daltavan.f1.data.remote.CircuitRow
import com.daltavan.f1.data.remote.FinishedMeetingRow
import com.daltavan.f1.data.remote.MeetingDetailRow
import com.daltavan.f1.data.remote.MeetingListRow
import com.daltavan.f1.data.remote.SessionRow
import com.daltavan.f1.util.GridOneDateFormatter
import java.time.Year
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Keeps races whose meetingId does not appear among finishedRaces and orders them by race start,
 * earliest first. For example, meetings 1, 2 and 3 with meeting 1 finished give 2 and 3 in start
 * order.
 */
fun upcomingRacesExcludingFinished(
    races: List<RaceSummary>,
    finishedRaces: List<RaceSummary>,
    now: Instant = Instant.now(),
): List<RaceSummary> {
    val finishedMeetingIds = finishedRaces.mapTo(mutableSetOf()) { it.meetingId }
    return races.filter { it.meetingId !in finishedMeetingIds }
        .sortedBy { it.start }
}

/**
 * Puts the latest round first. Finished summaries with no round carry 0 and so sort last.
 */
fun finishedRacesByRound(finishedRaces: List<RaceSummary>): List<RaceSummary> =
    finishedRaces.sortedByDescending { it.round }

/**
 * Without a context, only the in-memory caches are used. With enableLocalCache false, every cache
 * read and write is off, though loads still evict memory entries.
 */
class ScheduleRepository(
    context: Context? = null,
    private val enableLocalCache: Boolean = false,
    private val apiClient: ApiClient = ApiClient(),
    private val json: Json = Json { ignoreUnknownKeys = true }
) {
    // Holds the application context, which lives as long as the process.
    private val appContext = context?.applicationContext

    // Always requests from the API, passing forceRefresh through to ApiClient. It returns meetings
    // in list order, numbered by position. A meeting without a usable race session makes the whole
    // call throw.
    suspend fun loadRaceSchedule(
        year: Int = Year.now().value,
        localeKey: String,
        forceRefresh: Boolean = false,
    ): List<RaceSummary> {
        val listKey = meetingListKey(year, localeKey)
        // Both evictions run before the lock is taken, so they happen even when the request below
        // fails. The detail eviction covers every season for this locale.
        memoryMeetingListCache.remove(listKey)
        memoryDetailCache.keys.removeAll { it.startsWith(raceDetailPrefix(localeKey)) }
        // One lock per season/locale list so concurrent loads of the same list run one after another.
        return loadMutexes.computeIfAbsent(listKey) { Mutex() }.withLock {
            val rawMeetings = apiClient.getApi(
                "/f1/meetings/",
                mapOf(
                    "season_year" to year.toString(),
                    "locale" to localeKey,
                ),
                forceRefresh,
            )
            // The raw JSON is stored before parsing, so a response that later fails to parse is
            // still cached, and loadCachedRaceSchedule then returns null for it.
            if (enableLocalCache) {
                memoryMeetingListCache[listKey] = rawMeetings
                saveCachedMeetingList(year, localeKey, rawMeetings)
            }
            parseMeetingList(rawMeetings)
        }
    }

    // Uses no cache at all. Results come back newest round first through finishedRacesByRound.
    suspend fun loadFinishedRaceSchedule(
        year: Int = Year.now().value,
        localeKey: String,
        forceRefresh: Boolean = false,
    ): List<RaceSummary> {
        val rawMeetings = apiClient.getApi(
            "/f1/meetings/finished",
            mapOf(
                "season_year" to year.toString(),
                "locale" to localeKey,
            ),
            forceRefresh,
        )
        return decodeFinishedRaceSchedule(rawMeetings)
    }

    // Decodes a finished-meetings array and sorts it by round, highest first. An empty array gives
    // an empty list.
    internal fun decodeFinishedRaceSchedule(rawMeetings: String): List<RaceSummary> {
        val meetings = json.decodeFromString<List<FinishedMeetingRow>>(rawMeetings)
        return finishedRacesByRound(meetings.map { it.toRaceSummary() })
    }

    // Must stay equal to raceDetailKey without the meeting id. For example, locale en gives
    // race-detail-v2-en-, which matches race-detail-v2-en-42.
    private fun raceDetailPrefix(localeKey: String): String =
        "race-detail-v$CACHE_SCHEMA-$localeKey-"

    // The array order decides the rounds, so the third element becomes round 3.
    private fun parseMeetingList(rawMeetings: String): List<RaceSummary> {
        val meetings = json.decodeFromString<List<MeetingListRow>>(rawMeetings)
        return meetings.mapIndexed { index, meeting ->
            meeting.toRaceSummary(round = index + 1)
        }
    }

    // Returns null when caching is off, nothing is stored, the stored JSON fails to parse or map,
    // or it holds no meetings. Callers can therefore treat null as "nothing usable".
    fun loadCachedRaceSchedule(
        year: Int = Year.now().value,
        localeKey: String,
    ): List<RaceSummary>? {
        if (!enableLocalCache) return null
        val rawMeetings = loadCachedMeetingList(year, localeKey) ?: return null
        return runCatching { parseMeetingList(rawMeetings) }
            .getOrNull()
            ?.takeIf { it.isNotEmpty() }
    }

    // Drops the memory entry first, then fetches. When round is not given, it costs one more
    // request for the season list. The result is cached only after decoding succeeds.
    suspend fun loadRaceDetail(meetingId: Int, localeKey: String, round: Int? = null): RaceDetailSummary {
        memoryDetailCache.remove(raceDetailKey(meetingId, localeKey))
        val rawMeeting = apiClient.getApi(
            "/f1/meetings/$meetingId",
            mapOf("locale" to localeKey),
        )
        val meeting = json.decodeFromString<MeetingDetailRow>(rawMeeting)
        // The detail's seasonYear picks which season list is searched.
        val resolvedRound = round ?: resolveRoundForMeeting(meetingId, meeting.seasonYear, localeKey)
        if (enableLocalCache) saveCachedRaceDetail(meetingId, localeKey, rawMeeting, resolvedRound)
        return meeting.toRaceDetailSummary(round = resolvedRound)
    }

    // Decodes one circuit with no caching.
    suspend fun loadCircuitDetail(circuitId: String, localeKey: String): CircuitRow {
        val rawCircuit = apiClient.getApi(
            "/f1/circuits/$circuitId",
            mapOf("locale" to localeKey),
        )
        return json.decodeFromString<CircuitRow>(rawCircuit)
    }

    // Looks in memory first, then in SharedPreferences. A memory hit that fails to decode returns
    // null without trying preferences. A preferences hit is copied into memory for later calls.
    fun loadCachedRaceDetail(meetingId: Int, localeKey: String): RaceDetailSummary? {
        if (!enableLocalCache) return null
        val key = raceDetailKey(meetingId, localeKey)
        memoryDetailCache[key]?.let { return runCatching { it.toRaceDetailSummary() }.getOrNull() }
        val context = appContext ?: return null
        return runCatching {
            val prefs = context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
            // Because the lambda is inline, this return exits loadCachedRaceDetail itself.
            val rawDetail = prefs.getString("$key.raw", null) ?: return null
            // 0 is the stored marker for an unknown round, so it reads back as null.
            val round = prefs.getInt("$key.round", 0).takeIf { it > 0 }
            val cached = CachedRaceDetail(rawDetail = rawDetail, round = round)
            memoryDetailCache[key] = cached
            cached.toRaceDetailSummary()
        }.getOrNull()
    }

    // Decodes the raw JSON again on every read, because no mapped object is kept.
    private fun CachedRaceDetail.toRaceDetailSummary(): RaceDetailSummary =
        json.decodeFromString<MeetingDetailRow>(rawDetail).toRaceDetailSummary(round)

    // Memory is updated even without a context. Errors in the preference write are swallowed, and
    // apply() commits in the background.
    private fun saveCachedRaceDetail(meetingId: Int, localeKey: String, rawDetail: String, round: Int?) {
        val key = raceDetailKey(meetingId, localeKey)
        memoryDetailCache[key] = CachedRaceDetail(rawDetail, round)
        val context = appContext ?: return
        runCatching {
            context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE).edit()
                .putString("$key.raw", rawDetail)
                .putInt("$key.round", round ?: 0)
                .apply()
        }
    }

    // For example, meeting 42 with locale en and schema 2 gives race-detail-v2-en-42. The
    // preference keys add .raw and .round suffixes to it.
    private fun raceDetailKey(meetingId: Int, localeKey: String): String =
        "race-detail-v$CACHE_SCHEMA-$localeKey-$meetingId"

    // Because CACHE_SCHEMA is part of the key, entries written under another schema number are
    // never read.
    private fun meetingListKey(year: Int, localeKey: String): String =
        "meeting-list-v$CACHE_SCHEMA-$localeKey-$year"

    // Writes only to preferences; the caller fills the memory map.
    private fun saveCachedMeetingList(year: Int, localeKey: String, rawJson: String) {
        val context = appContext ?: return
        runCatching {
            context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE).edit()
                .putString(meetingListKey(year, localeKey), rawJson)
                .apply()
        }
    }

    // Memory is checked first, and a preferences hit is not copied into memory.
    private fun loadCachedMeetingList(year: Int, localeKey: String): String? {
        val key = meetingListKey(year, localeKey)
        memoryMeetingListCache[key]?.let { return it }
        val context = appContext ?: return null
        return runCatching {
            context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE).getString(key, null)
        }.getOrNull()
    }

    // The round is the 1-based position of the meeting in its season's meeting list.
    private suspend fun resolveRoundForMeeting(meetingId: Int, seasonYear: Int?, localeKey: String): Int? {
        // Any failure of the request or the decode yields null instead of failing the detail load.
        // CancellationException is rethrown so that coroutine cancellation still propagates
        // through runCatching.
        return runCatching {
            val rawMeetings = apiClient.getApi(
                "/f1/meetings/",
                mapOf(
                    "season_year" to (seasonYear ?: Year.now().value).toString(),
                    "locale" to localeKey,
                ),
            )
            // For example, a meeting found at index 4 gives round 5. A meeting not found gives -1,
            // which takeIf turns into null.
            json.decodeFromString<List<MeetingListRow>>(rawMeetings)
                .indexOfFirst { it.id == meetingId }
                .takeIf { it >= 0 }
                ?.plus(1)
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
    }

    // Orders sessions by start with undated ones last, and takes the earliest Race-type session as
    // the race. It throws IllegalStateException when there is none or it has no start, which fails
    // the whole list parse. Circuit detail fields stay null in list summaries.
    private fun MeetingListRow.toRaceSummary(round: Int): RaceSummary {
        val sessionsList = sessions.map { session ->
            SessionSummary(
                id = session.id,
                sessionName = session.sessionName,
                sessionType = session.sessionType,
                normalizedType = SessionType.fromRaw(session.sessionType, session.sessionName),
                start = parseSessionStart(session),
                end = GridOneDateFormatter.parseInstant(session.dateEnd),
            )
        }.sortedBy { it.start ?: Instant.MAX }
        val race = sessionsList
            .filter { it.normalizedType == SessionType.Race }
            .minByOrNull { it.start ?: Instant.MAX }
            ?: error("Meeting $id has no race session")
        val raceStart = race.start ?: error("Meeting $id race session has no start date")
        // The id joins the meeting and race session ids, so 42 and 7 give 42-7.
        return RaceSummary(
            id = "$id-${race.id}",
            meetingId = id,
            round = round,
            sessionId = race.id,
            raceName = raceName ?: officialName ?: "Grand Prix",
            circuitName = circuits?.circuitName ?: location ?: "Unknown Circuit",
            circuitId = circuits?.circuitId,
            countryName = countryName,
            countryCode = countryCode,
            start = raceStart,
            end = race.end,
            sessions = sessionsList,
            totalLaps = totalLaps,
            circuitLengthKm = null,
            numberOfCorners = null,
            lapRecord = null,
            lapRecordYear = null,
            lapRecordDriverName = null,
            latitude = null,
            longitude = null,
        )
    }

    // Builds a summary with no sessions, so the session-based members of RaceSummary return null
    // or fall back to start and end. A missing round becomes 0, sessionId is 0, and the id is the
    // meeting id alone.
    private fun FinishedMeetingRow.toRaceSummary(): RaceSummary {
        // Prefers the meeting end over the race session's end.
        val raceEnd = GridOneDateFormatter.parseInstant(dateEnd)
            ?: GridOneDateFormatter.parseInstant(raceSessionDateEnd)
        // The start falls back to the end and then to EPOCH, so a row with no dates still produces
        // a summary.
        val raceStart = GridOneDateFormatter.parseInstant(raceDate)
            ?: raceEnd
            ?: Instant.EPOCH

        return RaceSummary(
            id = id.toString(),
            meetingId = id,
            round = round ?: 0,
            sessionId = 0,
            raceName = raceName ?: officialName ?: "Grand Prix",
            circuitName = circuits?.circuitName ?: location ?: "Unknown Circuit",
            circuitId = circuits?.circuitId,
            countryName = countryName,
            countryCode = countryCode,
            start = raceStart,
            end = raceEnd,
            sessions = emptyList(),
            totalLaps = totalLaps,
            podiumPreview = racePodium
                .map { SessionResultsRepository.toSessionResult(it) }
                .sortedBy { it.position ?: Int.MAX_VALUE }
                .take(3),
            circuitLengthKm = null,
            numberOfCorners = null,
            lapRecord = null,
            lapRecordYear = null,
            lapRecordDriverName = null,
            latitude = null,
            longitude = null,
        )
    }

    // Uses the same race selection and failure rules as the list mapping, adds circuit facts from
    // circuits, and turns an unknown round into 0.
    private fun MeetingDetailRow.toRaceDetailSummary(
        round: Int?,
    ): RaceDetailSummary {
        val sessionsList = sessions.map { session ->
            SessionSummary(
                id = session.id,
                sessionName = session.sessionName,
                sessionType = session.sessionType,
                normalizedType = SessionType.fromRaw(session.sessionType, session.sessionName),
                start = parseSessionStart(session),
                end = GridOneDateFormatter.parseInstant(session.dateEnd),
            )
        }.sortedBy { it.start ?: Instant.MAX }
        val race = sessionsList
            .filter { it.normalizedType == SessionType.Race }
            .minByOrNull { it.start ?: Instant.MAX }
            ?: error("Meeting $id has no race session")
        val raceStart = race.start ?: error("Meeting $id race session has no start date")
        // The driver name joins whichever of the given and family names are present with a space,
        // so A and B give "A B". No names, or only blank ones, give null.
        return RaceDetailSummary(
            race = RaceSummary(
                id = "$id-${race.id}",
                meetingId = id,
                round = round ?: 0,
                sessionId = race.id,
                raceName = raceName ?: officialName ?: "Grand Prix",
                circuitName = circuits?.circuitName ?: location ?: "Unknown Circuit",
                circuitId = circuits?.circuitId,
                countryName = countryName,
                countryCode = countryCode,
                start = raceStart,
                end = race.end,
                sessions = sessionsList,
                totalLaps = totalLaps,
                circuitLengthKm = circuits?.circuitLength,
                numberOfCorners = circuits?.numberOfCorners,
                lapRecord = circuits?.lapRecord,
                lapRecordYear = circuits?.lapRecordYear,
                lapRecordDriverName = listOfNotNull(
                    circuits?.lapRecordDriverGivenName,
                    circuits?.lapRecordDriverFamilyName,
                ).joinToString(" ").takeIf(String::isNotBlank),
                latitude = circuits?.latitude,
                longitude = circuits?.longitude,
            ),
            sessions = sessionsList,
        )
    }

    // dateStart wins. Otherwise the separate date and time fields are joined with a T (for
    // example, date D and time 14:00 give DT14:00) and passed to the same parser.
    private fun parseSessionStart(session: SessionRow): Instant? {
        return GridOneDateFormatter.parseInstant(session.dateStart)
            ?: GridOneDateFormatter.parseInstant(session.isoDateTime())
    }

    // Returns null when the date is missing or the time is missing or blank, so a partial value is
    // never parsed.
    private fun SessionRow.isoDateTime(): String? {
        val date = sessionDate ?: return null
        val time = sessionTime?.takeIf(String::isNotBlank) ?: return null
        return "${date}T$time"
    }

    // Keeps the round next to the raw JSON because toRaceDetailSummary takes it as a separate
    // argument.
    private data class CachedRaceDetail(
        val rawDetail: String,
        val round: Int?,
    )

    // The caches and locks live in the companion object, so every ScheduleRepository in the
    // process shares them.
    companion object {
        private const val CACHE_PREFS = "gridone_schedule_cache"
        /**
         * Part of every cache key.
         */
        private const val CACHE_SCHEMA = 2
        private val memoryDetailCache = ConcurrentHashMap<String, CachedRaceDetail>()
        private val memoryMeetingListCache = ConcurrentHashMap<String, String>()
        /**
         * Holds one Mutex per meeting-list key, created on demand and never removed.
         */
        private val loadMutexes = ConcurrentHashMap<String, Mutex>()
    }
}
