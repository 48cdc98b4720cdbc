/*
 * Fetches a meeting's session results and its starting grid from the API, decodes the JSON into
 * snapshot types, and caches each snapshot in process-wide maps keyed by meeting, locale and, for
 * the grid, session type. Each load first checks the cache without locking. It then takes a
 * per-key Mutex so that concurrent callers for one key share a single fetch, and sets an expiry
 * that depends on whether the meeting has already ended. Both decoders build rows through shared
 * driver and team resolution and sort them by position. Extension functions pick one session's
 * results out of a decoded snapshot.
 */
package com.daltavan.f1.data.repository

import com.daltavan.f1.data.remote.ApiClient
import com.daltavan.f1.data.remote.MeetingResultsRow
import com.daltavan.f1.data.remote.MeetingResultsSessionRow
import com.daltavan.f1.data.remote.ResultConstructorRow
import com.daltavan.f1.data.remote.ResultDriverRow
import com.daltavan.f1.data.remote.SessionResultRow
import com.daltavan.f1.data.remote.SessionStintRow
import com.daltavan.f1.data.remote.StartingGridItemRow
import com.daltavan.f1.data.remote.StartingGridResponseRow
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.util.GridOneDateFormatter
import java.time.Instant
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * The caches and mutexes live in the companion object, so every instance shares them, even one
 * built with a different ApiClient.
 */
class SessionResultsRepository(
	private val apiClient: ApiClient = ApiClient(),
	private val json: Json = Json { ignoreUnknownKeys = true },
) {

	suspend fun loadMeetingResults(
		meetingId: Int,
		localeKey: String?,
		forceRefresh: Boolean = false,
	): MeetingResultsSnapshot {
		// A zero or negative id fails fast with IllegalArgumentException, before any cache lookup.
		require(meetingId > 0) { "Missing meetingId" }

		val cacheKey = meetingResultsKey(meetingId, localeKey)
		// This lock-free fast path returns a live entry. A missing or expired entry falls through
		// to the locked path.
		if (!forceRefresh) {
			val cached = meetingResultsCache[cacheKey]
			if (cached != null && cached.expiresAtMillis > System.currentTimeMillis()) {
				return cached.snapshot
			}
		}

		// The entry is captured before waiting and later compared by reference, not equality, to
		// detect a replacement.
		val observedCached = meetingResultsCache[cacheKey]
		// Each cache key gets its own Mutex, created on first use, so loads for different meetings
		// or locales don't block each other.
		val mutex = meetingLoadMutexes.computeIfAbsent(cacheKey) { Mutex() }
		return mutex.withLock {
			// The time is read inside the lock, so both the expiry check and the new TTL count
			// from after any wait.
			val now = System.currentTimeMillis()
			val currentCached = meetingResultsCache[cacheKey]
			// A forced refresh still reuses an entry that another caller stored while this one waited for the lock.
			if (!forceRefresh || currentCached !== observedCached) {
				if (currentCached != null && currentCached.expiresAtMillis > now) {
					return@withLock currentCached.snapshot
				}
			}

			val response = apiClient.getApi(
				path = "/f1/meetings/$meetingId/results",
				params = mapOf("locale" to localeKey),
			)
			val snapshot = decodeMeetingResults(response)
			// Worked example: an end time of 14:00 with now at 14:05 gives 3,600,000 ms. A null or
			// future end gives 60,000 ms.
			val ttlMillis = meetingResultsTtlMillis(snapshot.end, now)
			// If the request or decoding throws, nothing is stored, and withLock releases the lock
			// as the exception propagates.
			meetingResultsCache[cacheKey] = MeetingResultsCacheEntry(
				snapshot = snapshot,
				expiresAtMillis = now + ttlMillis,
			)
			snapshot
		}
	}

	suspend fun loadStartingGrid(
		meetingId: Int,
		sessionType: String = "Race",
		localeKey: String?,
		forceRefresh: Boolean = false,
	): StartingGridSnapshot {
		require(meetingId > 0) { "Missing meetingId" }

		// The session type is part of the key, so a Race grid and other grids of one meeting are
		// cached separately.
		val cacheKey = startingGridKey(meetingId, sessionType, localeKey)
		if (!forceRefresh) {
			val cached = startingGridCache[cacheKey]
			if (cached != null && cached.expiresAtMillis > System.currentTimeMillis()) {
				return cached.snapshot
			}
		}

		val observedCached = startingGridCache[cacheKey]
		val mutex = startingGridMutexes.computeIfAbsent(cacheKey) { Mutex() }
		return mutex.withLock {
			val now = System.currentTimeMillis()
			val currentCached = startingGridCache[cacheKey]
			// A forced refresh still reuses an entry that another caller stored while this one waited for the lock.
			if (!forceRefresh || currentCached !== observedCached) {
				if (currentCached != null && currentCached.expiresAtMillis > now) {
					return@withLock currentCached.snapshot
				}
			}

			val response = apiClient.getApi(
				path = "/f1/meetings/$meetingId/starting-grid",
				params = mapOf("session_type" to sessionType, "locale" to localeKey),
			)
			val snapshot = decodeStartingGrid(response, sessionType)
			// The grid reuses the meeting TTL rule, driven by this grid session's own end time.
			val ttlMillis = meetingResultsTtlMillis(snapshot.end, now)
			startingGridCache[cacheKey] = StartingGridCacheEntry(
				snapshot = snapshot,
				expiresAtMillis = now + ttlMillis,
			)
			snapshot
		}
	}

	internal fun decodeStartingGrid(raw: String, defaultSessionType: String = "Race"): StartingGridSnapshot {
		val parsed = json.decodeFromString<StartingGridResponseRow>(raw)
		// When the response is marked unavailable, any grid rows it carries are ignored.
		val results = if (parsed.isAvailable) {
			// Rows without a position map to Int.MAX_VALUE and sort last. sortedBy is stable, so
			// ties keep API order.
			parsed.grid.map { item -> toStartingGridResult(item) }
				.sortedBy { it.position ?: Int.MAX_VALUE }
		} else {
			emptyList()
		}

		return StartingGridSnapshot(
			meetingId = parsed.meetingId,
			sessionType = parsed.sessionType ?: defaultSessionType,
			gridStatus = parsed.gridStatus,
			end = GridOneDateFormatter.parseInstant(parsed.sessionDateEnd),
			isAvailable = parsed.isAvailable,
			rows = results,
		)
	}

	internal fun decodeMeetingResults(raw: String): MeetingResultsSnapshot {
		val parsed = json.decodeFromString<MeetingResultsRow>(raw)
		// The normalized type prefers sessionNameKey and falls back to the raw sessionType, with
		// sessionName passed alongside.
		val sessions = parsed.sessions.map { session ->
			val summary = SessionSummary(
				id = session.id,
				sessionName = session.sessionName,
				sessionType = session.sessionType,
				normalizedType = SessionType.fromRaw(session.sessionNameKey ?: session.sessionType, session.sessionName),
				start = GridOneDateFormatter.parseInstant(session.dateStart),
				end = GridOneDateFormatter.parseInstant(session.dateEnd),
			)

			val results = session.results
				.map { result -> toSessionResult(result) }
				.sortedBy { it.position ?: Int.MAX_VALUE }

			MeetingSessionResults(
				session = summary,
				results = results,
			)
		}

		// A missing round becomes 0. When the meeting end can't be parsed, the latest session end
		// stands in.
		return MeetingResultsSnapshot(
			meetingId = parsed.id,
			round = parsed.round ?: 0,
			raceName = parsed.raceName.orEmpty(),
			end = GridOneDateFormatter.parseInstant(parsed.dateEnd) ?: sessions.mapNotNull { it.session.end }.maxOrNull(),
			sessions = sessions,
		)
	}

	// A null locale is rendered as the text "null" in the key, so it shares an entry with a
	// literal "null" locale.
	private fun meetingResultsKey(meetingId: Int, localeKey: String?): String {
		return "meeting-results-v1-$localeKey-$meetingId"
	}

	private fun startingGridKey(meetingId: Int, sessionType: String, localeKey: String?): String {
		return "starting-grid-v1-$localeKey-$sessionType-$meetingId"
	}

	companion object {
		private const val ACTIVE_TTL_MILLIS = 60_000L
		private const val FINISHED_TTL_MILLIS = 60 * 60_000L

		private val meetingResultsCache = ConcurrentHashMap<String, MeetingResultsCacheEntry>()
		private val meetingLoadMutexes = ConcurrentHashMap<String, Mutex>()
		private val startingGridCache = ConcurrentHashMap<String, StartingGridCacheEntry>()
		private val startingGridMutexes = ConcurrentHashMap<String, Mutex>()

		/**
		 * The comparison is strict, so an end exactly equal to now already counts as finished and
		 * gets the hour-long TTL.
		 */
		internal fun meetingResultsTtlMillis(end: Instant?, nowMillis: Long): Long {
			return if (end == null || end.toEpochMilli() > nowMillis) {
				ACTIVE_TTL_MILLIS
			} else {
				FINISHED_TTL_MILLIS
			}
		}

		/**
		 * For durationText, the API's timeText wins. Otherwise durationMs is formatted; for
		 * example, 5025123 becomes "83:45.123", since minutes are not split into hours.
		 */
		internal fun toSessionResult(row: SessionResultRow): SessionResult {
			val resolved = resolveDriverAndTeam(row.drivers, row.constructors, row.driverNumber)
			return SessionResult(
				position = row.position,
				positionText = row.positionText,
				driverNumber = resolved.driverNumber,
				points = row.points,
				laps = row.laps,
				durationText = row.timeText ?: row.durationMs?.let { formatMillis(it.toLong()) },
				gapToLeader = row.gapToLeader,
				gapToAhead = row.gapToAhead,
				fastestLapTime = row.fastestLapTime,
				fastestLapNumber = row.fastestLapNumber,
				q1Time = row.q1Time,
				q2Time = row.q2Time,
				q3Time = row.q3Time,
				q1Laps = row.q1Laps,
				q2Laps = row.q2Laps,
				q3Laps = row.q3Laps,
				grid = row.grid,
				status = row.status,
				driverId = row.drivers?.driverId,
				driverCode = row.drivers?.code,
				driverName = resolved.driverName,
				teamId = row.constructors?.constructorId,
				teamName = resolved.teamName,
				teamColorHex = resolved.teamColorHex,
				stints = (row.stints ?: emptyList()).map { stint ->
					SessionStint(
						stintNumber = stint.stintNumber,
						compound = stint.compound,
						lapStart = stint.lapStart,
						lapEnd = stint.lapEnd,
						tyreAgeAtStart = stint.tyreAgeAtStart,
					)
				},
			)
		}

		/**
		 * Grid entries reuse SessionResult, with the grid slot copied into both position and grid
		 * and every race-only field left null.
		 */
		internal fun toStartingGridResult(row: StartingGridItemRow): SessionResult {
			val resolved = resolveDriverAndTeam(row.drivers, row.constructors, row.driverNumber)
			return SessionResult(
				position = row.position,
				positionText = row.position.toString(),
				driverNumber = resolved.driverNumber,
				points = null,
				laps = null,
				durationText = row.lapTime?.trim()?.takeIf { it.isNotEmpty() }
					?: row.lapDuration?.let { formatMillis(Math.round(it * 1000.0)) },
				gapToLeader = null,
				gapToAhead = null,
				fastestLapTime = null,
				fastestLapNumber = null,
				q1Time = null,
				q2Time = null,
				q3Time = null,
				q1Laps = null,
				q2Laps = null,
				q3Laps = null,
				grid = row.position,
				status = null,
				driverId = row.drivers?.driverId,
				driverCode = row.drivers?.code,
				driverName = resolved.driverName,
				teamId = row.constructors?.constructorId,
				teamName = resolved.teamName,
				teamColorHex = resolved.teamColorHex,
				stints = emptyList(),
			)
		}

		private data class DriverTeamDisplay(
			val driverNumber: Int?,
			val driverName: String,
			val teamName: String,
			val teamColorHex: String,
		)

		private fun resolveDriverAndTeam(
			drivers: ResultDriverRow?,
			constructors: ResultConstructorRow?,
			driverNumber: Int?,
		): DriverTeamDisplay {
			/**
			 * An explicit row number beats the driver's permanent number.
			 */
			val resolvedDriverNumber = driverNumber ?: drivers?.permanentNumber
			/**
			 * Given and family names are trimmed and empty parts dropped, so " Max " plus a null
			 * family name gives "Max". An all-blank result falls back to the code, then the
			 * number, then an empty string.
			 */
			val resolvedDriverName = listOfNotNull(drivers?.givenName, drivers?.familyName)
				.map(String::trim)
				.filter { it.isNotEmpty() }
				.joinToString(" ")
				.ifBlank {
					drivers?.code
						?: resolvedDriverNumber?.toString()
						.orEmpty()
				}
			val resolvedTeamName = constructors?.name.orEmpty()
			/**
			 * The team colour defaults to white when the catalog finds no match by id or name.
			 */
			return DriverTeamDisplay(
				driverNumber = resolvedDriverNumber,
				driverName = resolvedDriverName,
				teamName = resolvedTeamName,
				teamColorHex = F1EntityCatalog.teamHexFor(constructors?.constructorId, resolvedTeamName) ?: "#FFFFFF",
			)
		}

		private fun formatMillis(millis: Long): String {
			// Negative input is clamped, so it prints as "0:00.000".
			val normalized = millis.coerceAtLeast(0)
			val minutes = normalized / 60_000
			val seconds = (normalized % 60_000) / 1_000
			val remainder = normalized % 1_000
			// Locale.US keeps ASCII digits and the dot separator whatever the device locale is.
			return String.format(Locale.US, "%d:%02d.%03d", minutes, seconds, remainder)
		}
	}
}

// Picks the earliest session of the given type; sessions without a start time sort last.
fun MeetingResultsSnapshot.resultsForType(type: SessionType): List<SessionResult> {
    // When two sessions of the type share the earliest start, minByOrNull keeps the first one in
    // list order.
    return sessions
        .filter { it.session.normalizedType == type }
        .minByOrNull { it.session.start ?: Instant.MAX }
        ?.results
        ?: emptyList()
}

/**
 * An id match wins even when its result list is empty. The type fallback takes the first match in
 * list order, not the earliest start.
 */
fun MeetingResultsSnapshot.resultsForSessionOrType(sessionId: Int, type: SessionType): List<SessionResult> {
    sessions.firstOrNull { it.session.id == sessionId }?.results?.let { return it }
    return sessions.firstOrNull { it.session.normalizedType == type }?.results ?: emptyList()
}

/**
 * Sessions with a null start compare lowest, so the descending sort places them last.
 */
fun MeetingResultsSnapshot.sessionsWithResultsNewestFirst(): List<MeetingSessionResults> {
    return sessions
        .filter { it.results.isNotEmpty() }
        .sortedByDescending { it.session.start }
}
