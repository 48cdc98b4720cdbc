package com.daltavan.f1.feature.widgets

import android.content.Context
import android.util.Log
import com.daltavan.f1.data.repository.ConstructorStanding
import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.data.repository.StandingDetailRepository
import com.daltavan.f1.data.repository.StandingsRepository
import com.daltavan.f1.data.repository.StandingsSnapshot
import com.daltavan.f1.util.GridOneLocale
import java.time.Year
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun loadFavoriteTeamBattleData(
    context: Context,
    appWidgetId: Int? = null,
): FavoriteTeamBattleData {
    // A blank stored id counts as no favorite.
    val favoriteTeamId = WidgetFavoriteStore(context).loadTeamId(appWidgetId)
        ?.takeIf { it.isNotBlank() }
    val locale = GridOneLocale.currentBackendLocaleKey(context)
    Log.d(
        "GridOneWidget",
        "loadFavoriteTeamBattleData favoriteTeamId=$favoriteTeamId locale=$locale appWidgetId=$appWidgetId",
    )

    val repository = StandingsRepository(context, networkEnabled = true)
    // Try fresh standings first; a failure is logged and dropped, then the repository cache and
    // finally the widget cache are used. Snapshot stays null only if all three are empty.
    val snapshot: StandingsSnapshot? = runCatching {
        repository.loadStandings(locale = locale)
    }.onFailure {
        Log.e("GridOneWidget", "loadFavoriteTeamBattleData fresh standings failed", it)
    }.getOrNull() ?: repository.loadCachedStandings(locale = locale)
        ?: resolveStandingsSnapshotFromWidgetCache(context)

    // Fall back to the first constructor in the snapshot when the favorite is absent or unset, so
    // the widget always shows some team.
    val favoriteTeam = snapshot?.constructors?.firstOrNull { it.teamId == favoriteTeamId }
        ?: snapshot?.constructors?.firstOrNull()
        ?: cachedFavoriteTeamStanding(context, appWidgetId)
        ?: defaultConstructorStanding(favoriteTeamId)
    val snapshotDrivers = snapshot?.let { loadedSnapshot ->
        favoriteTeamMediumDrivers(
            resolvedFavoriteTeamDrivers(
                driverStandings = loadedSnapshot.drivers,
                favoriteTeam = favoriteTeam,
            ),
        )
    }.orEmpty()
    // A battle needs two drivers, so any source yielding fewer is skipped.
    val drivers = snapshotDrivers.takeIf { it.size >= 2 }
        ?: WidgetStandingsCache.loadTeamBattleDrivers(context, favoriteTeam.teamId)
            .takeIf { it.size >= 2 }
        ?: defaultTeamBattleDrivers(favoriteTeam)
    val driversWithDnfCounts = enrichTeamBattleDriversDnfs(
        context = context,
        drivers = drivers,
        seasonYear = snapshot?.seasonYear,
        localeKey = locale,
    )

    Log.d(
        "GridOneWidget",
        "loadFavoriteTeamBattleData constructors=${snapshot?.constructors?.size ?: 0} " +
            "team=${favoriteTeam.teamId} drivers=${driversWithDnfCounts.joinToString { it.driverId }}",
    )
    return FavoriteTeamBattleData(
        standing = favoriteTeam,
        drivers = driversWithDnfCounts,
    ).also {
        // Only loads without a widget id refresh the shared cache, so one widget's result never
        // overwrites it.
        if (appWidgetId == null) {
            WidgetStandingsCache.saveConstructorStanding(context, it.standing)
            WidgetStandingsCache.saveTeamBattleDrivers(context, it.standing.teamId, it.drivers)
        }
    }
}

private suspend fun enrichTeamBattleDriversDnfs(
    context: Context,
    drivers: List<DriverStanding>,
    seasonYear: Int?,
    localeKey: String,
): List<DriverStanding> {
    if (drivers.size < 2) return drivers
    val detailRepo = StandingDetailRepository(context, networkEnabled = true)
    // Fetches run in parallel, and awaitAll keeps the input order. One failure cancels the rest
    // and is rethrown here.
    return coroutineScope {
        drivers.map { driver ->
            async {
                driver.enrichDriverDnfs(
                    repository = detailRepo,
                    seasonYear = seasonYear,
                    locale = localeKey,
                )
            }
        }.awaitAll()
    }
}

/**
 * Match by teamId first, and by teamName only when no id matches.
 */
private fun resolvedFavoriteTeamDrivers(
    driverStandings: List<DriverStanding>,
    favoriteTeam: ConstructorStanding,
): List<DriverStanding> =
    driverStandings.filter { driver -> driver.teamId == favoriteTeam.teamId }
        .takeIf { it.isNotEmpty() }
        ?: driverStandings.filter { driver -> driver.teamName == favoriteTeam.teamName }

/**
 * Rank by points, then wins, then best position, then name; e.g. equal points with 2 vs 1 wins
 * puts the 2-win driver first.
 */
private fun favoriteTeamMediumDrivers(drivers: List<DriverStanding>): List<DriverStanding> =
    drivers.sortedWith(
        compareByDescending<DriverStanding> { it.points }
            .thenByDescending { it.wins }
            .thenBy { it.position }
            .thenBy { it.driverName },
    )
        .take(2)

private suspend fun loadFavoriteTeamMediumRoundSources(
    drivers: List<DriverStanding>,
    seasonYear: Int = Year.now().value,
    localeKey: String,
): List<TeamMediumRoundSource> = coroutineScope {
    val repository = StandingDetailRepository(networkEnabled = true)
    val roundCollections = drivers.map { driver ->
        async {
            driver.loadDriverRoundCollections(
                seasonYear = seasonYear,
                locale = localeKey,
                repository = repository,
            )
        }
    }.awaitAll()
    favoriteTeamMediumRoundSources(roundCollections)
}
