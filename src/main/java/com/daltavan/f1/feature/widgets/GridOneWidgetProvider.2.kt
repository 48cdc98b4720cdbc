package com.daltavan.f1.feature.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.Log
import com.daltavan.f1.R
import com.daltavan.f1.data.repository.ConstructorStanding
import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.data.repository.ScheduleRepository
import com.daltavan.f1.data.repository.StandingsSnapshot
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.util.GridOneLocale
import java.time.Instant
import java.time.Year
import kotlin.math.abs
import kotlin.math.roundToInt

internal fun nearbyRaceFutureRankingDrivers(
    favoriteDriver: DriverStanding?,
    standings: List<DriverStanding>,
): List<DriverStanding> {
    if (standings.isEmpty()) return emptyList()
    // Ties in position keep their list order, and a neighbour window can hold more than three
    // entries when positions repeat.
    val sorted = standings.sortedBy { it.position }
    // The favourite's position comes from its entry in these standings when present, else from the
    // passed value, else from the top entry.
    val favoritePosition = (favoriteDriver?.let { fav ->
        sorted.firstOrNull { it.driverId == fav.driverId }
    } ?: favoriteDriver ?: sorted.first()).position
    // This is the highest position number in the list, so it marks the bottom row, not the leader.
    val championshipLeaderPosition = sorted.lastOrNull()?.position ?: favoritePosition

    return when {
        favoritePosition <= 1 -> sorted.take(3)
        // At or past the last row, the bottom three are shown. Otherwise the window is one place
        // either side: favourite at 5 gives positions 4, 5 and 6.
        favoritePosition >= championshipLeaderPosition -> sorted.takeLast(3)
        else -> sorted.filter { abs(it.position - favoritePosition) <= 1 }
    }
}

internal fun raceFutureLargeGradientBitmap(
    context: Context,
    themeColor: Long,
): Bitmap? {
    return runCatching {
        // Only the bounds are read, so no pixel data is decoded and the returned bitmap is
        // ignored.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeResource(context.resources, R.drawable.widget_large, options)

        // The bounds come back as -1 when decoding fails, so they are clamped to at least 1 to
        // keep createBitmap from throwing.
        val width = options.outWidth.coerceAtLeast(1)
        val height = options.outHeight.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // 255 * 0.24 = 61.2, which rounds to an alpha of 61 at the top edge.
        val topCenter = raceCountdownMediumThemeColors(themeColor).glow.withAlpha((255 * 0.24f).roundToInt())
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The gradient runs vertically from the tinted top to transparent at the bottom, with
            // x fixed at 0.
            shader = LinearGradient(
                0f,
                0f,
                0f,
                height.toFloat(),
                topCenter,
                Color.TRANSPARENT,
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        // Any failure above yields null instead of a bitmap.
        bitmap
    }.getOrNull()
}

suspend fun loadSeasonProgressMediumLayout(context: Context): SeasonProgressMediumWidgetLayout? {
    val displayContext = GridOneLocale.localizedContext(context)
    val locale = GridOneLocale.currentBackendLocaleKey(displayContext)
    val season = Year.now().value
    val repository = ScheduleRepository(context = context, debugEnabled = true)
    val fresh = runCatching { repository.loadRaceSchedule(season, locale) }
        .onFailure { Log.e("GridOneWidget", "SeasonProgressMedium fresh schedule load failed", it) }
        .getOrNull()
    // The fallbacks run in this order: fresh schedule, then cached schedule, then the last saved
    // layout.
    val races = fresh
        ?: repository.loadCachedRaceSchedule(season, locale)
        ?: return SeasonProgressMediumLayoutCache.load(context)

    val nowDate = Instant.now()
    val layout = seasonProgressMediumLayout(
        displayContext = displayContext,
        races = races,
        nowDate = nowDate,
    )
    // Only a non-null layout overwrites the cache, so a failed build keeps the previous one.
    return if (layout != null) {
        SeasonProgressMediumLayoutCache.save(context, layout)
        layout
    } else {
        SeasonProgressMediumLayoutCache.load(context)
    }
}

suspend fun loadSeasonProgressBarPresentation(context: Context): SeasonProgressBarPresentation {
    val displayContext = GridOneLocale.localizedContext(context)
    val locale = GridOneLocale.currentBackendLocaleKey(displayContext)
    val season = Year.now().value
    val repository = ScheduleRepository(context = context, debugEnabled = true)
    val fresh = runCatching { repository.loadRaceSchedule(season, locale) }
        .onFailure { Log.e("GridOneWidget", "SeasonProgressBar fresh schedule load failed", it) }
        .getOrNull()
    // With no fresh or cached schedule, an empty list is still rendered and saved.
    val races = fresh ?: repository.loadCachedRaceSchedule(season, locale).orEmpty()
    val nowDate = Instant.now()
    return SeasonProgressBarRenderer.buildPresentation(
        displayContext = displayContext,
        races = races,
        nowDate = nowDate,
    ).also { SeasonProgressBarCache.save(context, it) }
}

fun resolveCachedFavoriteDriver(
    driversList: List<DriverStanding>,
    singleCached: DriverStanding?,
    favoriteDriverId: String?,
): DriverStanding? {
    // With no favourite set, the single cached entry is returned without an id check.
    if (favoriteDriverId == null) return singleCached
    // A stored entry is returned only when its id matches, and null when neither matches.
    return driversList.firstOrNull { it.driverId == favoriteDriverId }
        ?: singleCached?.takeIf { it.driverId == favoriteDriverId }
}

fun cachedFavoriteDriverStanding(context: Context, appWidgetId: Int? = null): DriverStanding? {
    // A blank stored id counts as no favourite.
    val favoriteDriverId = WidgetFavoriteStore(context).loadDriverId(appWidgetId)?.takeIf { it.isNotBlank() }
    return resolveCachedFavoriteDriver(
        driversList = WidgetStandingsCache.loadDriversList(context),
        singleCached = WidgetStandingsCache.loadDriverStanding(context),
        favoriteDriverId = favoriteDriverId,
    )
}

fun resolveCachedFavoriteTeam(
    constructorsList: List<ConstructorStanding>,
    singleCached: ConstructorStanding?,
    favoriteTeamId: String?,
): ConstructorStanding? {
    if (favoriteTeamId == null) return singleCached
    return constructorsList.firstOrNull { it.teamId == favoriteTeamId }
        ?: singleCached?.takeIf { it.teamId == favoriteTeamId }
}

fun defaultConstructorStanding(teamId: String? = null): ConstructorStanding {
    // A null or blank id falls back to a fixed team token.
    val token = teamId?.takeIf { it.isNotBlank() } ?: "mclaren"
    val name = F1EntityCatalog.teamWidgetDisplayName(token)
    return ConstructorStanding(
        position = 1,
        points = 0.0,
        wins = 0,
        podiums = 0,
        poles = 0,
        teamId = token,
        teamName = name,
        teamLogoUrl = null,
        teamAssetToken = F1EntityCatalog.teamChassisCode(token, name),
        teamColorHex = F1EntityCatalog.teamHexFor(token, name) ?: "#FF7700",
    )
}

fun defaultTeamBattleDrivers(team: ConstructorStanding): List<DriverStanding> {
    val roster = F1EntityCatalog.teamDrivers(team.teamId, team.teamName)
    // An unknown roster falls back to a fixed pair that still carries the given team's id, name
    // and colour.
    if (roster.isEmpty()) {
        return listOf(
            DriverStanding(
                position = 1,
                points = 0.0,
                wins = 0,
                podiums = 0,
                poles = 0,
                driverId = "norris",
                driverTla = "NOR",
                driverName = "Lando Norris",
                driverPhotoUrl = null,
                teamId = team.teamId,
                teamName = team.teamName,
                teamColorHex = team.teamColorHex,
                nationalityCountryCode = 1,
            ),
            DriverStanding(
                position = 2,
                points = 0.0,
                wins = 0,
                podiums = 0,
                poles = 0,
                driverId = "piastri",
                driverTla = "PIA",
                driverName = "Oscar Piastri",
                driverPhotoUrl = null,
                teamId = team.teamId,
                teamName = team.teamName,
                teamColorHex = team.teamColorHex,
                nationalityCountryCode = 1,
            ),
        )
    }

    return roster.mapIndexed { index, driver ->
        DriverStanding(
            position = index + 1,
            points = 0.0,
            wins = 0,
            podiums = 0,
            poles = 0,
            driverId = driver.assetToken,
            driverTla = driver.tla,
            driverName = driver.fullName,
            driverPhotoUrl = null,
            teamId = team.teamId,
            teamName = team.teamName,
            teamColorHex = team.teamColorHex,
            nationalityCountryCode = 1,
        )
    }
}

fun resolveStandingsSnapshotFromWidgetCache(context: Context): StandingsSnapshot? {
    val constructors = WidgetStandingsCache.loadConstructorsList(context)
    val drivers = WidgetStandingsCache.loadDriversList(context)
    // Both lists must be non-empty, or no snapshot is built.
    return if (constructors.isNotEmpty() && drivers.isNotEmpty()) {
        StandingsSnapshot(
            season = Year.now().value,
            driverStandings = drivers,
            constructorStandings = constructors,
        )
    } else {
        null
    }
}

fun cachedFavoriteTeamStanding(context: Context, appWidgetId: Int? = null): ConstructorStanding {
    val favoriteTeamId = WidgetFavoriteStore(context).loadTeamId(appWidgetId)?.takeIf { it.isNotBlank() }
    return resolveCachedFavoriteTeam(
        constructorsList = WidgetStandingsCache.loadConstructorsList(context),
        singleCached = WidgetStandingsCache.loadConstructorStanding(context),
        favoriteTeamId = favoriteTeamId,
    ) ?: (if (favoriteTeamId == null) WidgetStandingsCache.loadConstructorsList(context).firstOrNull() else null)
        ?: defaultConstructorStanding(favoriteTeamId)
}
