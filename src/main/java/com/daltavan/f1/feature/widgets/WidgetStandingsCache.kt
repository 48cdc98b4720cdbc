/*
 * Keeps standings data for home-screen widgets in one private SharedPreferences file, storing each
 * value as JSON text or a plain Int. Each save opens its own editor and finishes with
 * Editor.apply(), so the write reaches memory at once and reaches disk in the background. The
 * medium and team-battle savers write each payload twice, once under a shared key and once under a
 * copy suffixed with the driver or team id, and also record which id owns the shared copy. Their
 * loaders try the id-suffixed copy first, then the shared copy only if the recorded owner matches.
 * Loaders return null, 0 or an empty list when a key is missing or its JSON fails to decode.
 */
package com.daltavan.f1.feature.widgets

import android.content.Context
import com.daltavan.f1.data.repository.ConstructorStanding
import com.daltavan.f1.data.repository.DriverStanding
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Lightweight cache for widget standings data.
 */
object WidgetStandingsCache {

    /**
     * Every key below lives in this one preferences file, so the same key name always refers to
     * the same stored value across all methods.
     */
    private const val PREFS_NAME = "gridone_widget_standings_cache"
    private const val KEY_DRIVER_STANDING = "cached_driver_standing"
    private const val KEY_CONSTRUCTOR_STANDING = "cached_constructor_standing"
    private const val KEY_DRIVERS_LIST = "cached_drivers_list"
    private const val KEY_CONSTRUCTORS_LIST = "cached_constructors_list"
    private const val KEY_TEAM_BATTLE_DRIVERS = "cached_team_battle_drivers"
    private const val KEY_TEAM_BATTLE_DRIVERS_OWNER = "cached_team_battle_drivers_owner"
    private const val KEY_TOTAL_ROUNDS = "cached_total_rounds"
    private const val KEY_DRIVER_MEDIUM_ROUND_SOURCES = "cached_driver_medium_round_sources_v2"
    private const val KEY_DRIVER_MEDIUM_ROUND_SOURCE_OWNER = "cached_driver_medium_round_source_owner_v2"
    private const val KEY_DRIVER_MEDIUM_TOTAL_ROUNDS = "cached_driver_medium_total_rounds_v2"
    private const val KEY_TEAM_MEDIUM_ROUND_SOURCES = "cached_team_medium_round_sources_v2"
    private const val KEY_TEAM_MEDIUM_ROUND_SOURCE_OWNER = "cached_team_medium_round_source_owner_v2"
    private const val KEY_TEAM_MEDIUM_TOTAL_ROUNDS = "cached_team_medium_total_rounds_v2"

    /**
     * With ignoreUnknownKeys, stored JSON that has fields the current classes lack still decodes
     * rather than failing and being read as missing.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    fun saveTotalRounds(context: Context, totalRounds: Int) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_TOTAL_ROUNDS, totalRounds)
            .apply()
    }

    fun loadTotalRounds(context: Context): Int {
        // Returns 0 until saveTotalRounds has run at least once.
        return context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_TOTAL_ROUNDS, 0)
    }

    fun saveDriverMediumData(
        context: Context,
        standing: DriverStanding,
        roundSources: List<TeamMediumRoundSource>?,
        totalRounds: Int
    ) {
        // The standing and round count are always written. They share KEY_DRIVER_STANDING with
        // saveDriverStanding, so whichever call runs last wins.
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_DRIVER_STANDING, json.encodeToString(standing))
            .putInt(KEY_DRIVER_MEDIUM_TOTAL_ROUNDS, totalRounds)
            .apply {
                // This block is Kotlin's scope function on the editor, not Editor.apply(). A null
                // roundSources list writes nothing here, so the previously stored sources and
                // owner are left as they were.
                if (roundSources != null) {
                    val payload = json.encodeToString(roundSources)
                    putString(KEY_DRIVER_MEDIUM_ROUND_SOURCES, payload)
                    putString(KEY_DRIVER_MEDIUM_ROUND_SOURCE_OWNER, standing.driverId)
                    // The id-suffixed copy lets several drivers keep their own sources side by
                    // side. The unsuffixed key only ever holds the most recent save.
                    putString("${KEY_DRIVER_MEDIUM_ROUND_SOURCES}_${standing.driverId}", payload)
                }
            }
            .apply()
    }

    fun loadDriverMediumRoundSources(context: Context, driverId: String? = null): List<TeamMediumRoundSource>? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (driverId != null) {
            val scoped = "${KEY_DRIVER_MEDIUM_ROUND_SOURCES}_$driverId"
            // If the id-suffixed key exists, the method returns here even when decoding fails or
            // the list is empty, yielding null without trying the shared copy.
            prefs.getString(scoped, null)?.let { data ->
                return runCatching {
                    json.decodeFromString<List<TeamMediumRoundSource>>(data)
                }.getOrNull()?.takeIf { it.isNotEmpty() }
            }
            val cachedOwner = prefs.getString(KEY_DRIVER_MEDIUM_ROUND_SOURCE_OWNER, null)
            // Example: if sources were last saved for driver "a" and "b" is asked for with no
            // suffixed copy, the owner is "a", so the result is null instead of a's data.
            if (cachedOwner != driverId) return null
        }
        // Reached with a null driverId, or when the owner matches. With a null id, the latest
        // shared payload is returned whoever it belongs to.
        val data = prefs.getString(KEY_DRIVER_MEDIUM_ROUND_SOURCES, null) ?: return null
        return runCatching {
            json.decodeFromString<List<TeamMediumRoundSource>>(data)
        }.getOrNull()?.takeIf { it.isNotEmpty() }
    }

    fun loadDriverMediumTotalRounds(context: Context): Int {
        // Returns 0 if saveDriverMediumData has never stored a count.
        return context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_DRIVER_MEDIUM_TOTAL_ROUNDS, 0)
    }

    fun saveTeamMediumData(
        context: Context,
        standing: ConstructorStanding,
        roundSources: List<TeamMediumRoundSource>?,
        totalRounds: Int
    ) {
        // Mirrors saveDriverMediumData, keyed by teamId. It also shares KEY_CONSTRUCTOR_STANDING
        // with saveConstructorStanding.
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CONSTRUCTOR_STANDING, json.encodeToString(standing))
            .putInt(KEY_TEAM_MEDIUM_TOTAL_ROUNDS, totalRounds)
            .apply {
                if (roundSources != null) {
                    val payload = json.encodeToString(roundSources)
                    putString(KEY_TEAM_MEDIUM_ROUND_SOURCES, payload)
                    putString(KEY_TEAM_MEDIUM_ROUND_SOURCE_OWNER, standing.teamId)
                    putString("${KEY_TEAM_MEDIUM_ROUND_SOURCES}_${standing.teamId}", payload)
                }
            }
            .apply()
    }

    /**
     * Uses the same lookup order as loadDriverMediumRoundSources: suffixed copy, then owner check,
     * then the shared copy.
     */
    fun loadTeamMediumRoundSources(context: Context, teamId: String? = null): List<TeamMediumRoundSource>? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (teamId != null) {
            val scoped = "${KEY_TEAM_MEDIUM_ROUND_SOURCES}_$teamId"
            prefs.getString(scoped, null)?.let { data ->
                return runCatching {
                    json.decodeFromString<List<TeamMediumRoundSource>>(data)
                }.getOrNull()?.takeIf { it.isNotEmpty() }
            }
            val cachedOwner = prefs.getString(KEY_TEAM_MEDIUM_ROUND_SOURCE_OWNER, null)
            if (cachedOwner != teamId) return null
        }
        val data = prefs.getString(KEY_TEAM_MEDIUM_ROUND_SOURCES, null) ?: return null
        return runCatching {
            json.decodeFromString<List<TeamMediumRoundSource>>(data)
        }.getOrNull()?.takeIf { it.isNotEmpty() }
    }

    fun loadTeamMediumTotalRounds(context: Context): Int {
        return context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_TEAM_MEDIUM_TOTAL_ROUNDS, 0)
    }

    fun saveTeamBattleDrivers(context: Context, teamId: String, drivers: List<DriverStanding>) {
        // Unlike the medium savers, this always overwrites the owner, the shared copy and the
        // team's suffixed copy together.
        val payload = json.encodeToString(drivers)
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TEAM_BATTLE_DRIVERS_OWNER, teamId)
            .putString(KEY_TEAM_BATTLE_DRIVERS, payload)
            .putString("${KEY_TEAM_BATTLE_DRIVERS}_$teamId", payload)
            .apply()
    }

    /**
     * Returns a pair of drivers for a team comparison, trying sources in this order: suffixed
     * copy, owner-checked shared copy, then the cached full drivers list. Any cached list with
     * fewer than two entries is skipped.
     */
    fun loadTeamBattleDrivers(context: Context, teamId: String?): List<DriverStanding> {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (teamId != null) {
            val scoped = "${KEY_TEAM_BATTLE_DRIVERS}_$teamId"
            prefs.getString(scoped, null)?.let { data ->
                val drivers = runCatching {
                    json.decodeFromString<List<DriverStanding>>(data)
                }.getOrNull()
                // A decoded list with one driver does not return here, so lookup continues with
                // the shared copy.
                if (!drivers.isNullOrEmpty() && drivers.size >= 2) return drivers
            }

            val cachedOwner = prefs.getString(KEY_TEAM_BATTLE_DRIVERS_OWNER, null)
            if (cachedOwner == teamId) {
                val data = prefs.getString(KEY_TEAM_BATTLE_DRIVERS, null)
                if (data != null) {
                    val drivers = runCatching {
                        json.decodeFromString<List<DriverStanding>>(data)
                    }.getOrNull()
                    if (!drivers.isNullOrEmpty() && drivers.size >= 2) return drivers
                }
            }

            // This step depends on saveDriversList having run; loadDriversList gives an empty list
            // otherwise.
            val allDrivers = loadDriversList(context)
            if (allDrivers.isNotEmpty()) {
                val teamMatches = allDrivers.filter {
                    // The id may match either a driver's teamId or, ignoring case, its teamName.
                    it.teamId == teamId || it.teamName.equals(teamId, ignoreCase = true)
                }
                if (teamMatches.size >= 2) {
                    // Example: three matches with points 100, 100 and 80, and wins 3 and 2 for the
                    // first two. The sort puts the 3-win driver first and the other 100-point
                    // driver second, and take(2) drops the 80-point one.
                    return teamMatches
                        .sortedWith(
                            compareByDescending<DriverStanding> { it.points }
                                .thenByDescending { it.wins }
                                .thenBy { it.position }
                                .thenBy { it.driverName }
                        )
                        .take(2)
                }
            }
        } else {
            // With no team given, the last saved pair is used regardless of which team owns it.
            val data = prefs.getString(KEY_TEAM_BATTLE_DRIVERS, null)
            if (data != null) {
                val drivers = runCatching {
                    json.decodeFromString<List<DriverStanding>>(data)
                }.getOrNull()
                if (!drivers.isNullOrEmpty() && drivers.size >= 2) return drivers
            }

            val allDrivers = loadDriversList(context)
            // Falls back to the first two entries in the stored order of the drivers list, with no
            // team filter or sort.
            if (allDrivers.size >= 2) return allDrivers.take(2)
        }
        // An empty result means no cached source had at least two usable drivers.
        return emptyList()
    }

    fun saveDriverStanding(context: Context, standing: DriverStanding) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_DRIVER_STANDING, json.encodeToString(standing))
            .apply()
    }

    fun loadDriverStanding(context: Context): DriverStanding? {
        // Null either when nothing was saved or when the stored JSON no longer decodes as a
        // DriverStanding.
        val data = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_DRIVER_STANDING, null) ?: return null
        return runCatching {
            json.decodeFromString<DriverStanding>(data)
        }.getOrNull()
    }

    fun saveConstructorStanding(context: Context, standing: ConstructorStanding) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CONSTRUCTOR_STANDING, json.encodeToString(standing))
            .apply()
    }

    fun loadConstructorStanding(context: Context): ConstructorStanding? {
        // Null either when nothing was saved or when decoding fails.
        val data = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_CONSTRUCTOR_STANDING, null) ?: return null
        return runCatching {
            json.decodeFromString<ConstructorStanding>(data)
        }.getOrNull()
    }

    fun saveDriversList(context: Context, drivers: List<DriverStanding>) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_DRIVERS_LIST, json.encodeToString(drivers))
            .apply()
    }

    fun loadDriversList(context: Context): List<DriverStanding> {
        // An empty list covers both "never saved" and "unreadable". loadTeamBattleDrivers relies
        // on this to skip its fallback steps.
        val data = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_DRIVERS_LIST, null) ?: return emptyList()
        return runCatching {
            json.decodeFromString<List<DriverStanding>>(data)
        }.getOrDefault(emptyList())
    }

    fun saveConstructorsList(context: Context, constructors: List<ConstructorStanding>) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CONSTRUCTORS_LIST, json.encodeToString(constructors))
            .apply()
    }

    fun loadConstructorsList(context: Context): List<ConstructorStanding> {
        // Returns an empty list on a missing key or a failed decode, matching loadDriversList.
        val data = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_CONSTRUCTORS_LIST, null) ?: return emptyList()
        return runCatching {
            json.decodeFromString<List<ConstructorStanding>>(data)
        }.getOrDefault(emptyList())
    }
}
