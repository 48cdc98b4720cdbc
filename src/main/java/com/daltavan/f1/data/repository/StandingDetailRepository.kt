/*
 * Fetches driver detail, constructor detail with its driver roster, and a driver's per-weekend
 * season points from the backend. It decodes the JSON into standing models and stores the results
 * as JSON strings in a two-level cache when enableLocalCache is set: an in-memory map shared by
 * every instance, backed by SharedPreferences. Each network load first drops the in-memory entry
 * for its key, then runs under a per-key Mutex, so loads of the same key run one at a time and
 * each refetches. The loadCached getters only read the cache. The top-level result mapper turns
 * raw position and status text into the short labels used by the season-points entries.
 */
package com.daltavan.f1.data.repository

import java.util.Locale
import android.content.Context
import com.daltavan.f1.data.remote.ApiClient
import com.daltavan.f1.data.remote.ConstructorDetailRow
import com.daltavan.f1.data.remote.ConstructorDriverRow
import com.daltavan.f1.data.remote.DriverDetailRow
import com.daltavan.f1.data.remote.DriverSeasonPointRow
import com.daltavan.f1.design.F1EntityCatalog
import java.time.Year
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Maps a raw position and status to a display label; DNS, DSQ and DNF outcomes are flagged.
fun driverTimelineSessionResult(
    positionText: String?,
    statusText: String?
): DriverTimelineSessionResult? {
    // The position is upper-cased so that "dns", "r" or "p3" match the checks below.
    val rawPosition = positionText?.trim()?.uppercase(Locale.ROOT).orEmpty()
    // The status keeps its original case for the Chinese keywords, while a lower-cased copy is
    // used for the English ones.
    val rawStatus = statusText?.trim().orEmpty()
    val statusLower = rawStatus.lowercase(Locale.ROOT)

    // Status outcomes are checked before any numeric position and in the order DNS, DSQ, DNF. For
    // example, position "5" with status "Disqualified" gives DSQ.
    return when {
        rawPosition == "DNS" ||
            statusLower.contains("did not start") ||
            rawStatus.contains("未发车") ||
            rawStatus.contains("未起跑") -> DriverTimelineSessionResult("DNS", isStatus = true)
        rawPosition == "D" ||
            rawPosition == "DSQ" ||
            statusLower.contains("disqualified") ||
            rawStatus.contains("取消资格") -> DriverTimelineSessionResult("DSQ", isStatus = true)
        // Any status containing one of these fragments counts as DNF, so "Engine failure" or
        // "Hydraulics" both match.
        rawPosition == "R" ||
            rawPosition == "DNF" ||
            listOf(
                "retired",
                "did not finish",
                "accident",
                "collision",
                "mechanical",
                "engine",
                "gearbox",
                "brake",
                "hydraul",
                "suspension",
                "electrical",
                "water leak",
                "oil leak"
            ).any { statusLower.contains(it) } ||
            listOf(
                "退赛",
                "未完赛",
                "事故",
                "碰撞",
                "机械故障",
                "引擎",
                "变速箱",
                "刹车",
                "液压",
                "悬挂",
                "电气"
            ).any { rawStatus.contains(it) } -> DriverTimelineSessionResult("DNF", isStatus = true)
        // A blank position with no status keyword shows no result at all.
        rawPosition.isBlank() -> null
        // Leading zeros are dropped: "03" becomes "#3".
        rawPosition.toIntOrNull() != null -> DriverTimelineSessionResult("#${rawPosition.toInt()}", isStatus = false)
        rawPosition.startsWith("#") -> DriverTimelineSessionResult(rawPosition, isStatus = false)
        // "P3" becomes "#3", while text such as "PIT" falls through to the raw label.
        rawPosition.startsWith("P") && rawPosition.drop(1).toIntOrNull() != null -> {
            DriverTimelineSessionResult("#${rawPosition.drop(1).toInt()}", isStatus = false)
        }
        else -> DriverTimelineSessionResult(positionText.orEmpty().trim(), isStatus = false)
    }
}

/**
 * 从后端拉取车手/车队积分榜详情与赛季积分。
 *
 * 走内存 + SharedPreferences 双层缓存。
 */
class StandingDetailRepository(
    context: Context? = null,
    private val enableLocalCache: Boolean = false,
    private val apiClient: ApiClient = ApiClient(),
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    // Only the application context is kept. Without any context, cache entries live in memory
    // only.
    private val appContext = context?.applicationContext

    suspend fun loadDriverDetail(
        driverId: String,
        seasonYear: Int? = Year.now().value,
        localeKey: String,
    ): DriverStandingDetail {
        val key = driverDetailKey(driverId, seasonYear, localeKey)
        // Removing the memory copy first means a concurrent loadCached falls back to
        // SharedPreferences until this fetch stores a fresh value.
        memoryCache.remove(key)
        // computeIfAbsent gives every caller of the same key the same Mutex. Entries are never
        // removed from the map.
        val mutex = loadMutexes.computeIfAbsent(key) { Mutex() }
        return mutex.withLock {
            val params = buildMap {
                put("locale", localeKey)
                // A null season omits the parameter, and the cache key uses "career" instead of a
                // year.
                if (seasonYear != null) put("season_year", seasonYear.toString())
            }
            // Request and decode errors propagate to the caller here, unlike in
            // loadDriverSeasonPoints.
            val body = apiClient.getApi("/f1/drivers/$driverId", params)
            val row = json.decodeFromString<DriverDetailRow>(body)
            // Null counters default to zero, while position and the biographical fields stay
            // nullable.
            DriverStandingDetail(
                driverId = row.driverId,
                position = row.position,
                points = row.points ?: 0.0,
                wins = row.wins ?: 0,
                podiums = row.podiums ?: 0,
                polePositions = row.polePositions ?: 0,
                dnfs = row.dnfs ?: 0,
                seasonsCount = row.seasonsCount,
                careerStartYear = row.careerStartYear,
                permanentNumber = row.permanentNumber,
                dateOfBirth = row.dateOfBirth,
                nationality = row.nationality,
            ).also {
                if (enableLocalCache) saveCached(driverDetailKey(driverId, seasonYear, localeKey), it)
            }
        }
    }

    suspend fun loadConstructorDetail(
        constructorId: String,
        constructorName: String,
        seasonYear: Int? = Year.now().value,
        localeKey: String,
    ): ConstructorStandingDetail {
        // Follows the same key, removal and lock steps as loadDriverDetail.
        val key = constructorDetailKey(constructorId, seasonYear, localeKey)
        memoryCache.remove(key)
        val mutex = loadMutexes.computeIfAbsent(key) { Mutex() }
        return mutex.withLock {
            val params = buildMap {
                put("locale", localeKey)
                if (seasonYear != null) put("season_year", seasonYear.toString())
            }
            // Both requests run concurrently inside coroutineScope. If either fails, the other is
            // cancelled and the error propagates.
            val (row, drivers) = coroutineScope {
                val detailDeferred = async {
                    val body = apiClient.getApi("/f1/constructors/$constructorId", params)
                    json.decodeFromString<ConstructorDetailRow>(body)
                }
                val driversDeferred = async {
                    // A career (null season) load skips the roster request and returns no drivers.
                    if (seasonYear == null) return@async emptyList<ConstructorDriverSummary>()
                    val body = apiClient.getApi("/f1/constructors/$constructorId/drivers", params)
                    val rows = json.decodeFromString<List<ConstructorDriverRow>>(body)
                    rows.map {
                        // Blank name parts are dropped: given " Max " and family "Verstappen" give
                        // "Max Verstappen". With no usable name, the code is used, and failing
                        // that the driverId.
                        val fullName = listOfNotNull(it.givenName, it.familyName)
                            .map(String::trim)
                            .filter(String::isNotEmpty)
                            .joinToString(" ")
                            .ifBlank { it.code ?: it.driverId }
                        // Without a code, the first three characters of the name are upper-cased,
                        // so "Max Verstappen" gives "MAX".
                        val code = it.code ?: fullName.take(3).uppercase()
                        // Every driver in the roster gets the constructor's colour, or white when
                        // the catalog has none.
                        val teamHex = F1EntityCatalog.teamHexFor(constructorId, constructorName) ?: "#FFFFFF"
                        ConstructorDriverSummary(
                            driverId = it.driverId,
                            code = code,
                            fullName = fullName,
                            nationality = it.nationality,
                            position = it.position,
                            points = it.points ?: 0.0,
                            wins = it.wins ?: 0,
                            podiums = it.podiums ?: 0,
                            polePositions = it.polePositions ?: 0,
                            teamColorHex = teamHex,
                        )
                    }
                }
                detailDeferred.await() to driversDeferred.await()
            }
            // Unlike the other counters, dnfs is passed through without a zero default.
            ConstructorStandingDetail(
                constructorId = row.constructorId,
                position = row.position,
                points = row.points ?: 0.0,
                wins = row.wins ?: 0,
                podiums = row.podiums ?: 0,
                polePositions = row.polePositions ?: 0,
                dnfs = row.dnfs,
                seasonsCount = row.seasonsCount,
                careerStartYear = row.careerStartYear,
                chassis = row.chassis,
                powerUnit = row.powerUnit,
                teamPrincipal = row.teamPrincipal,
                firstRaceName = row.firstRaceName,
                constructorChampionships = row.constructorChampionships,
                driverChampionships = row.driversChampionships,
                headquarters = row.headquarters,
                drivers = drivers,
            ).also {
                if (enableLocalCache) {
                    saveCached(
                        constructorDetailKey(constructorId, seasonYear, localeKey), it)
                }
            }
        }
    }

    // The season is required here, so timeline keys always contain a year.
    suspend fun loadDriverSeasonPoints(
        driverId: String,
        seasonYear: Int = Year.now().value,
        localeKey: String,
    ): List<DriverWeekendTimelineEntry> {
        val key = driverTimelineKey(driverId, seasonYear, localeKey)
        memoryCache.remove(key)
        val mutex = loadMutexes.computeIfAbsent(key) { Mutex() }
        return mutex.withLock {
            // Any exception from the request, decode or mapping other than cancellation becomes
            // null, and the cache fallback below is used.
            val fetched = runCatching {
                val params = mapOf("season_year" to seasonYear.toString(), "locale" to localeKey)
                val body = apiClient.getApi("/f1/drivers/$driverId/season-points", params)
                val rows = json.decodeFromString<List<DriverSeasonPointRow>>(body)
                rows.map {
                    // The status is lower-cased once for the "final" and "partial" comparisons
                    // below.
                    val status = it.pointsStatus.orEmpty().trim().lowercase()
                    val raceResult = driverTimelineSessionResult(it.positionText, it.raceStatus)
                    val sprintResult = driverTimelineSessionResult(it.sprintPositionText, it.sprintStatus)
                    // The race counts as completed when it has race points or the status is
                    // "final". The sprint flags are set when sprint points exist or the status is
                    // "partial"; hasSprint always equals sprintCompleted.
                    DriverWeekendTimelineEntry(
                        meetingId = it.meetingId,
                        round = it.round,
                        raceName = it.raceName.orEmpty(),
                        raceDate = it.raceDate,
                        totalPoints = it.points,
                        racePoints = it.racePoints,
                        sprintPoints = it.sprintPoints,
                        pointsStatus = it.pointsStatus.orEmpty(),
                        positionText = it.positionText,
                        raceStatus = it.raceStatus,
                        sprintPositionText = it.sprintPositionText,
                        sprintStatus = it.sprintStatus,
                        raceResult = raceResult,
                        sprintResult = sprintResult,
                        raceCompleted = it.racePoints != null || status == "final",
                        sprintCompleted = it.sprintPoints != null || status == "partial",
                        hasSprint = it.sprintPoints != null || status == "partial",
                        countryName = it.countryName,
                    )
                }
                    .filter { it.round > 0 }
                    .sortedBy { it.round }
            }.onFailure { if (it is CancellationException) throw it }.getOrNull()

            // A failed or empty fetch returns the cached list if one exists, otherwise an empty
            // list. Empty results are never saved, so an earlier non-empty cache survives.
            if (fetched.isNullOrEmpty()) {
                loadCachedDriverSeasonPoints(driverId, seasonYear, localeKey) ?: fetched ?: emptyList()
            } else {
                if (enableLocalCache) {
                    saveCached(driverTimelineKey(driverId, seasonYear, localeKey), fetched)
                }
                fetched
            }
        }
    }

    // Reads the cache only and returns null when local caching is disabled.
    fun loadCachedDriverDetail(
        driverId: String,
        seasonYear: Int? = Year.now().value,
        localeKey: String,
    ): DriverStandingDetail? {
        if (!enableLocalCache) return null
        return loadCached(driverDetailKey(driverId, seasonYear, localeKey))
    }

    fun loadCachedConstructorDetail(
        constructorId: String,
        seasonYear: Int? = Year.now().value,
        localeKey: String,
    ): ConstructorStandingDetail? {
        if (!enableLocalCache) return null
        return loadCached(constructorDetailKey(constructorId, seasonYear, localeKey))
    }

    fun loadCachedDriverSeasonPoints(
        driverId: String,
        seasonYear: Int = Year.now().value,
        localeKey: String,
    ): List<DriverWeekendTimelineEntry>? {
        if (!enableLocalCache) return null
        return loadCached(driverTimelineKey(driverId, seasonYear, localeKey))
    }

    /** 缓存失败均吞掉并返回 null；写入失败同样 runCatching。 */
    private inline fun <reified T> loadCached(key: String): T? {
        // A memory hit is returned directly. If it fails to decode, the result is null without
        // trying SharedPreferences.
        memoryCache[key]?.let { cached ->
            return runCatching { json.decodeFromString<T>(cached) }.getOrNull()
        }
        val ctx = appContext ?: return null
        return runCatching {
            // The inner return null leaves loadCached itself, because the function is inline. A
            // missing key therefore yields null.
            val value = ctx.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
                .getString(key, null) ?: return null
            // The string is stored in memory before decoding, so later reads of this key use the
            // memory copy.
            memoryCache[key] = value
            json.decodeFromString<T>(value)
        }.getOrNull()
    }

    private inline fun <reified T> saveCached(key: String, value: T) {
        // If encoding fails, nothing is stored at either level.
        val encoded = runCatching { json.encodeToString(value) }.getOrNull() ?: return
        // Memory is written first. The SharedPreferences write uses apply, which persists in the
        // background, and any error from it is swallowed.
        memoryCache[key] = encoded
        appContext?.let { ctx ->
            runCatching {
                ctx.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
                    .edit().putString(key, encoded).apply()
            }
        }
    }

    // With no season, locale "en" and id "abc", the key is "driver-detail-v3-career-en-abc".
    private fun driverDetailKey(driverId: String, seasonYear: Int?, localeKey: String) =
        "driver-detail-v$CACHE_SCHEMA-${seasonYear?.toString() ?: "career"}-$localeKey-$driverId"

    private fun constructorDetailKey(constructorId: String, seasonYear: Int?, localeKey: String) =
        "constructor-detail-v$CACHE_SCHEMA-${seasonYear?.toString() ?: "career"}-$localeKey-$constructorId"

    private fun driverTimelineKey(driverId: String, seasonYear: Int, localeKey: String) =
        "driver-timeline-v$CACHE_SCHEMA-$seasonYear-$localeKey-$driverId"

    companion object {
        private const val CACHE_PREFS = "gridone_standing_detail_cache"
        // 自增这个版本号可以一次性失效旧缓存。
        private const val CACHE_SCHEMA = 3
        /**
         * Because these maps live in the companion object, all repository instances in the process
         * share the same memory cache and per-key locks.
         */
        private val memoryCache = ConcurrentHashMap<String, String>()
        // 单 key 串行化加载。
        private val loadMutexes = ConcurrentHashMap<String, Mutex>()
    }
}
