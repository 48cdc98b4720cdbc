package com.daltavan.f1.feature.widgets

import android.content.Context
import android.util.Log
import com.daltavan.f1.data.repository.ConstructorStanding
import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.data.repository.StandingsRepository
import com.daltavan.f1.util.GridOneLocale

/**
 * Returns null when both the fresh and the cached load produce no snapshot.
 */
private suspend fun loadFavoriteDriverStanding(context: Context, appWidgetId: Int? = null): DriverStanding? {
    // A blank stored id counts as no favorite, so the lookup below uses the first driver.
    val favoriteId = WidgetFavoriteStore(context).loadDriverId(appWidgetId)?.takeIf { it.isNotBlank() }
    val locale = GridOneLocale.currentBackendLocaleKey(context)
    Log.d(
        "GridOneWidget",
        "loadFavoriteDriverStanding favoriteDriverId=$favoriteId locale=$locale appWidgetId=$appWidgetId",
    )
    val repository = StandingsRepository(context, true)
    // Fall back to cached standings when the fresh load fails.
    val snapshot = runCatching { repository.loadStandings(locale = locale) }
        .onFailure { Log.e("GridOneWidget", "loadFavoriteDriverStanding fresh standings failed", it) }
        .getOrNull() ?: repository.loadCachedStandings(locale = locale) ?: return null

    // A missing, blank or unmatched favorite falls back to the first driver in the list. The
    // result is null only when the snapshot holds no drivers.
    val match = snapshot
        .drivers
        .firstOrNull { favoriteId != null && it.driverId == favoriteId }
        ?: snapshot.drivers.firstOrNull()
    Log.d(
        "GridOneWidget",
        "loadFavoriteDriverStanding drivers=${snapshot.drivers.size} match=${match?.driverId}",
    )
    return match
}

/**
 * Unlike the two lookups around it, this has no cached fallback, so any failure from loadStandings
 * reaches the caller. It returns null only when the fresh list has no drivers.
 */
suspend fun loadFavoriteDriverWithStandings(context: Context, appWidgetId: Int? = null): DriverWithStandings? {
    val favoriteId = WidgetFavoriteStore(context).loadDriverId(appWidgetId)?.takeIf { it.isNotBlank() }
    val locale = GridOneLocale.currentBackendLocaleKey(context)
    val repository = StandingsRepository(context, true)
    val snapshotResult = repository.loadStandings(locale = locale)
    val match = snapshotResult.drivers.firstOrNull { favoriteId != null && it.driverId == favoriteId }
        ?: snapshotResult.drivers.firstOrNull()
    return match?.let { DriverWithStandings(it, snapshotResult.drivers) }
}

suspend fun loadFavoriteTeamStanding(context: Context, appWidgetId: Int? = null): ConstructorStanding? {
    val favoriteId = WidgetFavoriteStore(context).loadTeamId(appWidgetId)?.takeIf { it.isNotBlank() }
    val locale = GridOneLocale.currentBackendLocaleKey(context)
    Log.d(
        "GridOneWidget",
        "loadFavoriteTeamStanding favoriteTeamId=$favoriteId locale=$locale appWidgetId=$appWidgetId",
    )
    val repository = StandingsRepository(context, true)
    // Fall back to cached standings when the fresh load fails.
    val snapshot = runCatching { repository.loadStandings(locale = locale) }
        .onFailure { Log.e("GridOneWidget", "loadFavoriteTeamStanding fresh standings failed", it) }
        .getOrNull() ?: repository.loadCachedStandings(locale = locale) ?: return null

    // An unmatched team id falls back to the first constructor in the list.
    val match = snapshot
        .constructors
        .firstOrNull { it.teamId == favoriteId }
        ?: snapshot.constructors.firstOrNull()
    Log.d(
        "GridOneWidget",
        "loadFavoriteTeamStanding constructors=${snapshot.constructors.size} match=${match?.teamId}",
    )
    return match
}
