/*
 * Loads Formula 1 driver and constructor standings, plus favorite driver and constructor cards,
 * from ApiClient endpoints, decodes the JSON rows with kotlinx.serialization and maps them to
 * display models, filling defaults for missing fields. Standings fetch drivers and constructors in
 * parallel, and any constructor row without a chassis gets one from a separate detail request. All
 * caches and per-key Mutexes live in the companion object, so every repository instance in the
 * process shares them, and concurrent loads of the same key run one after another. Standings can
 * also persist to SharedPreferences, while constructor cards expire after a time-to-live.
 */
package com.daltavan.f1.data.repository

import android.content.Context
import com.daltavan.f1.data.remote.ApiClient
import com.daltavan.f1.data.remote.ConstructorDetailRow
import com.daltavan.f1.data.remote.ConstructorStandingRow
import com.daltavan.f1.data.remote.DriverStandingRow
import com.daltavan.f1.data.remote.FavoriteConstructorCardRow
import com.daltavan.f1.data.remote.FavoriteDriverCardRow
import com.daltavan.f1.design.F1EntityCatalog
import java.net.URLEncoder
import java.time.Year
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import com.daltavan.f1.data.remote.FavoriteConstructorDriverContributionRow
import com.daltavan.f1.data.remote.FavoriteConstructorRecentDriverResultRow
import com.daltavan.f1.data.remote.FavoriteConstructorRecentRaceRow
import com.daltavan.f1.data.remote.FavoriteDriverRecentRaceRow
import kotlin.math.roundToInt

/**
 * The SharedPreferences cache needs both enableLocalCache and a non-null context; without a
 * context only the in-memory map is used.
 */
class StandingsRepository(
    context: Context? = null,
    private val enableLocalCache: Boolean = false,
    private val apiClient: ApiClient = ApiClient(),
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    // This is null when no context was passed, and that skips both the disk read in
    // loadCachedStandings and the disk write in saveCachedStandings.
    private val appContext = context?.applicationContext

    // The snapshot is always fetched from the network, with both lists sorted by position. A
    // failed driver request or a decoding error propagates to the caller, while a failed chassis
    // lookup only leaves that team's teamCode null.
    suspend fun loadStandings(
        year: Int = Year.now().value,
        localeKey: String,
        forceRefresh: Boolean = false,
    ): StandingsSnapshot {
        val key = cacheKey(year, localeKey)
        // Each call drops the in-memory snapshot for this key, so loadCachedStandings falls back
        // to SharedPreferences until this load stores a new one.
        memoryCache.remove(key)
        // computeIfAbsent is atomic, so concurrent callers for the same year and locale share one
        // Mutex and their fetches run in turn.
        val mutex = loadMutexes.computeIfAbsent(key) { Mutex() }
        return mutex.withLock {
            val params = mapOf("season_year" to year.toString(), "locale" to localeKey)
            // If either async block throws, coroutineScope cancels the other and rethrows, so no
            // partial snapshot is built.
            coroutineScope {
                val driversDeferred = async {
                    apiClient.getApi("/f1/drivers/standings", params, forceRefresh)
                        .let { json.decodeFromString<List<DriverStandingRow>>(it) }
                        .map { it.toDriverStanding() }
                }
                val constructorsDeferred = async {
                    val rows = apiClient.getApi("/f1/constructors/standings", params, forceRefresh)
                        .let { json.decodeFromString<List<ConstructorStandingRow>>(it) }
                    // Chassis lookups for all rows run concurrently, and awaitAll returns the
                    // results in the original row order.
                    coroutineScope {
                        rows
                            .map { row ->
                                async {
                                    // A chassis of only whitespace counts as missing. For example,
                                    // "  " becomes null through trimmedOrNull, which triggers the
                                    // detail request.
                                    val teamCode = row.chassis.trimmedOrNull()
                                        ?: loadConstructorChassis(
                                            constructorId = row.constructorId,
                                            year = year,
                                            localeKey = localeKey,
                                            forceRefresh = forceRefresh,
                                        )
                                    row.toConstructorStanding(teamCode)
                                }
                            }
                            .awaitAll()
                    }
                }
                // Rows with no position were mapped to 0 and therefore sort ahead of position 1.
                StandingsSnapshot(
                    seasonYear = year,
                    drivers = driversDeferred.await().sortedBy { it.position },
                    constructors = constructorsDeferred.await().sortedBy { it.position },
                ).also { snapshot ->
                    if (enableLocalCache) {
                        memoryCache[cacheKey(year, localeKey)] = snapshot
                        saveCachedStandings(year, localeKey, snapshot)
                    }
                }
            }
        }
    }

    // Driver cards are cached in memory with no expiry. An entry is replaced only by a later
    // forceRefresh load.
    suspend fun loadFavoriteDriverCard(
        driverId: String,
        year: Int = Year.now().value,
        localeKey: String,
        limit: Int = 5,
        forceRefresh: Boolean = false,
    ): FavoriteDriverCard {
        // The limit is clamped before building the key, so 0 becomes 1, and 25 becomes 20 and
        // shares the same cache entry as 20.
        val safeLimit = limit.coerceIn(1, 20)
        val key = favoriteCardKey(driverId, year, localeKey, safeLimit)
        // This lock-free fast path returns a card that is already cached without waiting on the
        // Mutex.
        if (!forceRefresh) {
            favoriteCardCache[key]?.let { return it }
        }
        val mutex = favoriteCardMutexes.computeIfAbsent(key) { Mutex() }
        return mutex.withLock {
            // The cache is checked again under the lock, so a caller that queued behind an
            // in-flight load reuses its result instead of fetching again.
            if (!forceRefresh) {
                favoriteCardCache[key]?.let { return@withLock it }
            }
            val params = mapOf(
                "season_year" to year.toString(),
                "limit" to safeLimit.toString(),
                "locale" to localeKey,
            )
            // The driverId is URL-encoded as UTF-8, so characters such as '/' or spaces cannot
            // change the path. Any request or decoding error propagates and nothing is cached.
            apiClient.getApi(
                "/f1/drivers/" + URLEncoder.encode(driverId, "UTF-8") + "/favorite-card",
                params,
                forceRefresh,
            )
                .let { json.decodeFromString<FavoriteDriverCardRow>(it) }
                .toFavoriteDriverCard()
                .also { favoriteCardCache[key] = it }
        }
    }

    // Constructor cards carry an expiry timestamp. A fresh entry is served unless forceRefresh is
    // set, and an expired or bypassed entry still serves as the fallback when the fetch fails.
    suspend fun loadFavoriteConstructorCard(
        constructorId: String,
        year: Int = Year.now().value,
        localeKey: String,
        limit: Int = 5,
        forceRefresh: Boolean = false,
    ): FavoriteConstructorCard {
        // The limit is clamped to 1..20 before building the key, as for driver cards.
        val safeLimit = limit.coerceIn(1, 20)
        val key = favoriteConstructorCardKey(constructorId, year, localeKey, safeLimit)
        // The entry is used only while the wall clock is before expiresAt, which is set at store
        // time to now plus FAVORITE_CARD_TTL_MS.
        favoriteConstructorCardCache[key]?.takeIf { !forceRefresh && it.expiresAt > System.currentTimeMillis() }
            ?.let { return it.value }
        val mutex = favoriteConstructorCardMutexes.computeIfAbsent(key) { Mutex() }
        return mutex.withLock {
            // The entry is read into a variable outside the takeIf, so the failure branch can
            // still reach it when it has expired or forceRefresh skipped it.
            val cached = favoriteConstructorCardCache[key]
            cached?.takeIf { !forceRefresh && it.expiresAt > System.currentTimeMillis() }
                ?.let { return@withLock it.value }
            val params = mapOf(
                "season_year" to year.toString(),
                "limit" to safeLimit.toString(),
                "locale" to localeKey,
            )
            // Errors from the request or from decoding land in getOrElse. With no earlier entry,
            // the original error is rethrown to the caller.
            runCatching {
                apiClient.getApi(
                    "/f1/constructors/" + URLEncoder.encode(constructorId, "UTF-8") + "/favorite-card",
                    params,
                    forceRefresh,
                )
                    .let { json.decodeFromString<FavoriteConstructorCardRow>(it) }
                    .toFavoriteConstructorCard()
                    .also { card ->
                        favoriteConstructorCardCache[key] = CachedFavoriteConstructorCard(
                            value = card,
                            expiresAt = System.currentTimeMillis() + FAVORITE_CARD_TTL_MS,
                        )
                    }
            }.getOrElse { error ->
                // On failure fall back to the previously cached card, even if it has expired.
                cached?.value ?: throw error
            }
        }
    }

    // The in-memory map is tried first, then SharedPreferences. A missing or undecodable entry
    // yields null, and a successful disk read is copied into memory for later calls.
    fun loadCachedStandings(year: Int = Year.now().value, localeKey: String): StandingsSnapshot? {
        if (!enableLocalCache) return null
        val key = cacheKey(year, localeKey)
        memoryCache[key]?.let { return it }
        val context = appContext ?: return null
        return runCatching {
            context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
                .getString(key, null)
                ?.let { json.decodeFromString<StandingsSnapshot>(it) }
        }.getOrNull()
            ?.also { memoryCache[key] = it }
    }

    // Blank name parts are dropped. For example, givenName " Max " with a null familyName gives
    // "Max", and a null code then becomes "MAX". With no usable name, the code falls back to
    // driverId, so "hamilton" gives "HAM", and driverName falls back to code or driverId.
    private fun DriverStandingRow.toDriverStanding(): DriverStanding {
        val fullName = listOfNotNull(givenName, familyName)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(" ")
        val team = constructorName ?: ""
        return DriverStanding(
            position = position ?: 0,
            points = points ?: 0.0,
            wins = wins ?: 0,
            podiums = podiums ?: 0,
            polePositions = polePositions ?: 0,
            driverId = driverId,
            driverCode = code ?: fullName.ifBlank { driverId }.take(3).uppercase(),
            driverName = fullName.ifBlank { code ?: driverId },
            nationality = nationality,
            teamId = constructorId.orEmpty(),
            teamName = team,
            teamColorHex = F1EntityCatalog.teamHexFor(constructorId, team) ?: "#FFFFFF",
            dnfs = dnfs ?: 0,
        )
    }

    // Any failure, whether network, decoding, or a blank chassis, returns null, so one team's
    // lookup cannot fail the whole standings load.
    private suspend fun loadConstructorChassis(
        constructorId: String,
        year: Int,
        localeKey: String,
        forceRefresh: Boolean,
    ): String? {
        val params = mapOf("season_year" to year.toString(), "locale" to localeKey)
        return runCatching {
            apiClient.getApi("/f1/constructors/$constructorId", params, forceRefresh)
                .let { json.decodeFromString<ConstructorDetailRow>(it) }
                .chassis
                .trimmedOrNull()
        }.getOrNull()
    }

    // The team colour comes from F1EntityCatalog by id or name and falls back to "#FFFFFF" when
    // neither matches.
    private fun ConstructorStandingRow.toConstructorStanding(teamCode: String?): ConstructorStanding {
        return ConstructorStanding(
            position = position ?: 0,
            points = points ?: 0.0,
            wins = wins ?: 0,
            podiums = podiums ?: 0,
            polePositions = polePositions ?: 0,
            teamId = constructorId,
            teamName = name,
            nationality = nationality,
            teamCode = teamCode,
            teamColorHex = F1EntityCatalog.teamHexFor(constructorId, name) ?: "#FFFFFF",
        )
    }

    // apply() writes asynchronously, and any exception is swallowed, so a failed save leaves only
    // the in-memory copy.
    private fun saveCachedStandings(year: Int, localeKey: String, snapshot: StandingsSnapshot) {
        val context = appContext ?: return
        runCatching {
            context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(cacheKey(year, localeKey), json.encodeToString(snapshot))
                .apply()
        }
    }

    // For example, year 2024 and locale "en" give "standings-v1-2024-en". Changing CACHE_SCHEMA
    // makes older stored entries unreachable.
    private fun cacheKey(year: Int, localeKey: String): String {
        return "standings-v$CACHE_SCHEMA-$year-$localeKey"
    }

    // For example, driver "hamilton" with year 2024, locale "en" and limit 5 gives
    // "hamilton-2024-en-5".
    private fun favoriteCardKey(driverId: String, year: Int, localeKey: String, limit: Int): String {
        return "$driverId-$year-$localeKey-$limit"
    }

    private fun favoriteConstructorCardKey(
        constructorId: String,
        year: Int,
        localeKey: String,
        limit: Int,
    ): String {
        // This has the same shape as the driver key, but it indexes a separate map, so equal ids
        // cannot clash.
        return "$constructorId-$year-$localeKey-$limit"
    }

    // These maps are static, so every StandingsRepository instance in the process reads and writes
    // the same caches and locks.
    companion object {
        private const val CACHE_PREFS = "gridone_standings_cache"
        private const val CACHE_SCHEMA = 1
        /**
         * The time-to-live is 5 × 60 × 1000 = 300000 ms, which is five minutes.
         */
        private const val FAVORITE_CARD_TTL_MS = 5 * 60 * 1000L
        private val memoryCache = ConcurrentHashMap<String, StandingsSnapshot>()
        private val loadMutexes = ConcurrentHashMap<String, Mutex>()
        private val favoriteCardCache = ConcurrentHashMap<String, FavoriteDriverCard>()
        private val favoriteCardMutexes = ConcurrentHashMap<String, Mutex>()
        private val favoriteConstructorCardCache = ConcurrentHashMap<String, CachedFavoriteConstructorCard>()
        /**
         * A Mutex is created per key and stays in the map once made.
         */
        private val favoriteConstructorCardMutexes = ConcurrentHashMap<String, Mutex>()
    }
}

/**
 * The fields are copied unchanged, with nulls kept. Only the nested recent races are converted.
 */
internal fun FavoriteDriverCardRow.toFavoriteDriverCard() = FavoriteDriverCard(
    driverId = driverId,
    code = code,
    givenName = givenName,
    familyName = familyName,
    permanentNumber = permanentNumber,
    headshotUrl = headshotUrl,
    nationality = nationality,
    constructorId = constructorId,
    constructorName = constructorName,
    seasonYear = seasonYear,
    position = position,
    points = points,
    wins = wins,
    podiums = podiums,
    recentRaces = recentRaces.map { it.toFavoriteDriverRecentRace() },
)

private fun FavoriteDriverRecentRaceRow.toFavoriteDriverRecentRace() = FavoriteDriverRecentRace(
    meetingId = meetingId,
    round = round,
    raceName = raceName,
    raceDate = raceDate,
    countryName = countryName,
    countryCode = countryCode,
    position = position,
    positionText = positionText,
    points = points,
    status = status,
)

/**
 * A blank or null name falls back to constructorId, and null points, wins and podiums become 0 at
 * every level, while position stays nullable.
 */
internal fun FavoriteConstructorCardRow.toFavoriteConstructorCard() = FavoriteConstructorCard(
    constructorId = constructorId,
    name = name.trimmedOrNull() ?: constructorId,
    chassis = chassis,
    nationality = nationality,
    seasonYear = seasonYear,
    position = position,
    points = points ?: 0.0,
    wins = wins ?: 0,
    podiums = podiums ?: 0,
    driversContribution = driversContribution.map { row ->
        FavoriteConstructorDriverContribution(
            driverId = row.driverId,
            code = row.code,
            givenName = row.givenName,
            familyName = row.familyName,
            permanentNumber = row.permanentNumber,
            headshotUrl = row.headshotUrl,
            position = row.position,
            points = row.points ?: 0.0,
            percentage = row.percentage ?: 0.0,
        )
    },
    recentRaces = recentRaces.map { row ->
        FavoriteConstructorRecentRace(
            meetingId = row.meetingId,
            round = row.round,
            raceName = row.raceName,
            raceDate = row.raceDate,
            countryName = row.countryName,
            countryCode = row.countryCode,
            position = row.position,
            points = row.points ?: 0.0,
            driverResults = row.driverResults.map { driverRow ->
                FavoriteConstructorRecentDriverResult(
                    driverId = driverRow.driverId,
                    code = driverRow.code,
                    position = driverRow.position,
                    points = driverRow.points ?: 0.0,
                )
            },
        )
    },
)

/**
 * For example, "  Red Bull " becomes "Red Bull", while "   " and null both become null.
 */
internal fun String?.trimmedOrNull(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

// Whole numbers are shown without decimals, anything else with one decimal place.
fun Double.standingsPointsText(): String =
    if (this == roundToInt().toDouble()) roundToInt().toString() else "%.1f".format(this)
