package com.daltavan.f1.feature.widgets

import android.content.Context
import android.util.Log
import com.daltavan.f1.data.repository.ScheduleRepository
import com.daltavan.f1.data.repository.StandingsRepository
import com.daltavan.f1.util.GridOneLocale

/**
 * Returns null only when neither fresh nor cached standings exist, or the snapshot has no
 * constructors.
 */
suspend fun loadFavoriteTeamMediumData(
    context: Context,
    appWidgetId: Int? = null
): FavoriteTeamMediumData? {
    // A blank stored id counts as no favourite, so the first constructor is used instead.
    val favoriteTeamId = WidgetFavoriteStore(context).loadTeamId(appWidgetId)?.takeIf { it.isNotBlank() }
    val locale = GridOneLocale.currentBackendLocaleKey(context)
    Log.d("GridOneWidget", "loadFavoriteTeamMediumData favoriteTeamId=$favoriteTeamId locale=$locale appWidgetId=$appWidgetId")
    val standingsRepository = StandingsRepository(context, true)
    val freshSnapshot = runCatching { standingsRepository.loadStandings(locale = locale) }
        .onFailure { Log.e("GridOneWidget", "loadFavoriteTeamMediumData fresh standings failed", it) }
        .getOrNull()
    val snapshot = freshSnapshot ?: standingsRepository.loadCachedStandings(locale = locale)
        ?: return null

    // If the favourite team is missing from the snapshot, the first listed constructor is shown.
    val standing = snapshot.constructors
        .firstOrNull { it.teamId == favoriteTeamId }
        ?: snapshot.constructors.firstOrNull()
        ?: return null

    val mediumDrivers = favoriteTeamMediumDrivers(resolvedFavoriteTeamDrivers(snapshot.drivers, standing))

    // With no drivers, round sources stay null. Otherwise a failed or empty fetch falls back to
    // the team's cached rounds, so this value may come from the cache.
    val freshRoundSources = if (mediumDrivers.isEmpty()) {
        null
    } else {
        runCatching {
            loadFavoriteTeamMediumRoundSources(
                drivers = mediumDrivers,
                seasonYear = snapshot.seasonYear,
                localeKey = locale
            )
        }
            .onFailure { Log.e("GridOneWidget", "TeamMedium load round sources failed", it) }
            .getOrNull()
            ?.takeIf { it.isNotEmpty() }
            ?: WidgetStandingsCache.loadTeamMediumRoundSources(context, standing.teamId)
    }

    Log.d(
        "GridOneWidget",
        "loadFavoriteTeamMediumData constructors=${snapshot.constructors.size} team=${standing.teamId} " +
            "drivers=${mediumDrivers.joinToString { it.driverId }} rounds=${freshRoundSources?.size ?: 0}"
    )

    val meetings = runCatching {
        ScheduleRepository(context, true).loadRaceSchedule(snapshot.seasonYear, locale)
    }.onFailure { Log.e("GridOneWidget", "TeamMedium load meetings failed, trying cache", it) }
        .getOrNull()
        ?: ScheduleRepository(context, true).loadCachedRaceSchedule(snapshot.seasonYear, locale)

    // Round total order: schedule length, then highest round seen in the sources, then 24.
    val fallbackRoundTotal = meetings?.size
        ?: freshRoundSources?.maxOfOrNull { it.round }
        ?: 24

    return FavoriteTeamMediumData(
        standing = standing,
        drivers = mediumDrivers,
        roundSources = freshRoundSources,
        totalRounds = fallbackRoundTotal
    ).also {
        WidgetStandingsCache.saveConstructorStanding(context, it.standing)
        WidgetStandingsCache.saveTeamBattleDrivers(context, it.standing.teamId, it.drivers)
        // Medium data is saved only with non-empty rounds, so an empty result is never written to
        // the cache.
        if (!it.roundSources.isNullOrEmpty()) {
            WidgetStandingsCache.saveTeamMediumData(context, it.standing, it.roundSources, it.totalRounds)
        }
    }
}

/**
 * Never returns null. Each value falls back to the widget cache and then to defaults.
 */
suspend fun loadFavoriteTeamLargeData(
    context: Context,
    appWidgetId: Int? = null
): FavoriteTeamLargeData {
    val favoriteTeamId = WidgetFavoriteStore(context).loadTeamId(appWidgetId)?.takeIf { it.isNotBlank() }
    val locale = GridOneLocale.currentBackendLocaleKey(context)
    Log.d("GridOneWidget", "loadFavoriteTeamLargeData favoriteTeamId=$favoriteTeamId locale=$locale appWidgetId=$appWidgetId")
    val standingsRepository = StandingsRepository(context, true)
    val freshSnapshot = runCatching { standingsRepository.loadStandings(locale = locale) }
        .onFailure { Log.e("GridOneWidget", "loadFavoriteTeamLargeData fresh standings failed", it) }
        .getOrNull()
    val snapshot = freshSnapshot ?: standingsRepository.loadCachedStandings(locale = locale)
        ?: resolveStandingsSnapshotFromWidgetCache(context)

    val standing = snapshot?.constructors?.firstOrNull { it.teamId == favoriteTeamId }
        ?: snapshot?.constructors?.firstOrNull()
        ?: cachedFavoriteTeamStanding(context, appWidgetId)
        ?: defaultConstructorStanding(favoriteTeamId)

    // Fewer than two drivers is treated as unusable, so the cached pair and then defaults are
    // tried.
    val largeDrivers = snapshot
        ?.let { favoriteTeamMediumDrivers(resolvedFavoriteTeamDrivers(it.drivers, standing)) }
        .orEmpty()
        .takeIf { it.size >= 2 }
        ?: WidgetStandingsCache.loadTeamBattleDrivers(context, standing.teamId).takeIf { it.size >= 2 }
        ?: defaultTeamBattleDrivers(standing)
    val enrichedLargeDrivers = enrichTeamBattleDriversDnfs(
        context = context,
        drivers = largeDrivers,
        seasonYear = snapshot?.seasonYear,
        localeKey = locale
    )

    // This list is never empty. The last fallback is a single-entry list holding the chosen
    // standing.
    val standings = snapshot?.constructors
        ?.takeIf { it.isNotEmpty() }
        ?: WidgetStandingsCache.loadConstructorsList(context).takeIf { it.isNotEmpty() }
        ?: listOf(standing)

    return FavoriteTeamLargeData(
        standing = standing,
        drivers = enrichedLargeDrivers,
        standings = standings
    ).also {
        WidgetStandingsCache.saveConstructorStanding(context, it.standing)
        WidgetStandingsCache.saveTeamBattleDrivers(context, it.standing.teamId, it.drivers)
        if (it.standings.isNotEmpty()) WidgetStandingsCache.saveConstructorsList(context, it.standings)
    }
}
