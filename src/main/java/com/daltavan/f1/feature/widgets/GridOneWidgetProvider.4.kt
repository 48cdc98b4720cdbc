package com.daltavan.f1.feature.widgets

import android.content.Context
import android.util.Log
import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.data.repository.ScheduleRepository
import com.daltavan.f1.data.repository.StandingDetailRepository
import com.daltavan.f1.data.repository.StandingsRepository
import com.daltavan.f1.util.GridOneLocale

suspend fun loadFavoriteDriverMediumData(
    context: Context,
    appWidgetId: Int? = null,
    requireSelectedDriver: Boolean = false,
): FavoriteDriverMediumData? {
    // A blank stored id counts as no favorite, so the first-driver fallback below can apply.
    val favoriteDriverId = WidgetFavoriteStore(context).loadDriverId(appWidgetId)
        ?.takeIf { it.isNotBlank() }
    val localeKey = GridOneLocale.currentBackendLocaleKey(context)
    Log.d("GridOneWidget", "loadFavoriteDriverMediumData favoriteDriverId=$favoriteDriverId locale=$localeKey appWidgetId=$appWidgetId")
    val standingsRepository = StandingsRepository(context, true)
    // Fresh standings are tried first, and any failure falls back to the cached snapshot. With
    // neither available the widget gets null.
    val snapshot = runCatching { standingsRepository.loadStandings(localeKey = localeKey) }
        .onFailure { Log.e("GridOneWidget", "loadFavoriteDriverMediumData fresh standings failed", it) }
        .getOrNull()
        ?: standingsRepository.loadCachedStandings(localeKey = localeKey)
        ?: return null
    // Fall back to the first driver unless a specific selected driver is required.
    val standing: DriverStanding = snapshot.drivers.firstOrNull { it.driverId == favoriteDriverId }
        ?: (if (requireSelectedDriver && favoriteDriverId != null) null else snapshot.drivers.firstOrNull())
        ?: return null
    val timelineEntries = runCatching {
        loadFavoriteDriverMediumRounds(
            standing,
            snapshot.seasonYear,
            localeKey,
            StandingDetailRepository(context, true),
        ).map { it.toWidgetRoundSource() }
    }.onFailure {
        Log.e("GridOneWidget", "FavoriteDriverMedium load round sources failed", it)
    }.getOrNull()
        ?.takeIf { it.isNotEmpty() }
        ?: if (requireSelectedDriver) {
            null
        } else {
            WidgetStandingsCache.loadDriverMediumRoundSources(context, standing.driverId)
        }
    Log.d("GridOneWidget", "loadFavoriteDriverMediumData drivers=${snapshot.drivers.size} driver=${standing.driverId} rounds=${timelineEntries?.size ?: 0}")
    val seasonRounds = runCatching {
        Log.d("GridOneWidget", "loadFavoriteDriverMediumData fetching meetings: seasonYear=${snapshot.seasonYear} locale=$localeKey")
        ScheduleRepository(context, true).loadRaceSchedule(snapshot.seasonYear, localeKey)
    }.onFailure {
        Log.e("GridOneWidget", "load meetings failed, trying cache", it)
    }.getOrNull().also {
        if (it != null) Log.d("GridOneWidget", "load meetings API success, rounds=${it.size}")
        else Log.w("GridOneWidget", "load meetings API returned null, trying disk cache")
    } ?: ScheduleRepository(context, true).loadCachedRaceSchedule(snapshot.seasonYear, localeKey).also {
        Log.d("GridOneWidget", "load meetings cache result: rounds=${it?.size ?: "null"}")
    }
    val roundsFromPoints = timelineEntries?.maxOfOrNull { it.round }
    Log.d("GridOneWidget", "totalRounds calc: seasonRoundsSize=${seasonRounds?.size}, maxRoundFromPoints=$roundsFromPoints")
    // The priority is schedule size when non-empty, then the highest round seen in the timeline,
    // then 24. For example, an empty schedule with rounds up to 12 gives 12.
    val totalRounds = seasonRounds
        ?.takeIf(List<*>::isNotEmpty)
        ?.size
        ?: roundsFromPoints
        ?: 24
    Log.d("GridOneWidget", "loadFavoriteDriverMediumData totalRounds=$totalRounds seasonRoundsSize=${seasonRounds?.size ?: "null"} (from meetings API)")
    val result = FavoriteDriverMediumData(
        standing = standing,
        roundSources = timelineEntries,
        totalRounds = totalRounds,
        drivers = snapshot.drivers,
    )
    // Only loads that don't require a selected driver write the shared widget cache, so a
    // selected-driver load never overwrites it.
    if (!requireSelectedDriver) {
        WidgetStandingsCache.saveDriversList(context, snapshot.drivers)
        // Round data is saved only when non-empty, keeping the previous cached timeline otherwise.
        if (!result.roundSources.isNullOrEmpty()) {
            WidgetStandingsCache.saveDriverMediumData(context, result.standing, result.roundSources, result.totalRounds)
        }
    }
    return result
}

/**
 * This reads caches only. A null driverId picks the first driver, while an unknown non-null id
 * returns null.
 */
fun cachedDriverTimelineData(
    context: Context,
    driverId: String?,
): FavoriteDriverMediumData? {
    val localeKey = GridOneLocale.currentBackendLocaleKey(context)
    val snapshot = StandingsRepository(context, true)
        .loadCachedStandings(localeKey = localeKey)
        ?: return null
    val standing: DriverStanding = snapshot.drivers.firstOrNull { it.driverId == driverId }
        ?: (if (driverId == null) snapshot.drivers.firstOrNull() else null)
        ?: return null
    val points = StandingDetailRepository(context, true)
        .loadCachedDriverSeasonPoints(standing.driverId, snapshot.seasonYear, localeKey)
    val roundSources = points?.let { weekendEntries ->
        weekendEntries.toFavoriteDriverMediumRounds().map { it.toWidgetRoundSource() }
    }
    val seasonRounds = ScheduleRepository(context, true).loadCachedRaceSchedule(snapshot.seasonYear, localeKey)
    // An empty cached schedule yields 0 rounds here. Only a null schedule falls back to the
    // timeline's highest round or 24.
    return FavoriteDriverMediumData(
        standing = standing,
        roundSources = roundSources,
        totalRounds = seasonRounds?.size ?: roundSources?.maxOfOrNull { it.round } ?: 24,
        drivers = snapshot.drivers,
    )
}
