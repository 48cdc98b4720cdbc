/*
 * Runs a home-screen app widget provider for race content and gathers helpers that other widget
 * renderers share. On its refresh broadcast the provider resolves race content on
 * widgetUpdateScope, falls back to RaceWidgetContentCache, redraws each installed instance and
 * reschedules its alarm through WidgetAlarmScheduler; onUpdate draws cached content first and then
 * refreshes in the background. Most standings loaders read a favorite id from WidgetFavoriteStore
 * for an optional appWidgetId, try a fresh repository load and then the repository's cached copy,
 * and some continue to WidgetStandingsCache and built-in placeholders before writing results back
 * to that cache. The bitmap helpers paint backgrounds, glows, progress pills and rings with
 * Canvas, sizing them from dp values times screen density.
 */
package com.daltavan.f1.feature.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.launch
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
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
import com.daltavan.f1.data.repository.StandingsRepository
import com.daltavan.f1.data.repository.StandingDetailRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import android.graphics.BlurMaskFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import androidx.annotation.DrawableRes
import androidx.core.graphics.createBitmap
import androidx.core.graphics.toColorInt
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Provider whose instances all render the race session stack layout; its lifecycle callbacks start
 * and stop a repeating refresh alarm, and the refresh action repaints every installed instance.
 */
class GridOneWidgetProvider : AppWidgetProvider() {
    override fun onReceive(context: Context, intent: Intent) {
        // Every incoming intent, refresh or not, is handed to
        // WidgetAlarmScheduler.handleSystemBroadcast before the action is checked, so system
        // broadcasts reach the scheduler and then still continue to super.onReceive below.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context = context,
            intent = intent,
            providerClass = GridOneWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH
        )
        // Any action other than the refresh goes to AppWidgetProvider's own dispatch, which calls
        // onUpdate, onEnabled or onDisabled as the action requires.
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }
        // The application context is used because the work continues on a background coroutine
        // after this receiver call returns.
        val appContext = context.applicationContext
        val manager = AppWidgetManager.getInstance(appContext)
        // Ids are looked up by this provider's component, so only this provider's instances are
        // refreshed.
        val ids = manager.getAppWidgetIds(ComponentName(appContext, GridOneWidgetProvider::class.java))
        Log.d("GridOneWidget", "GridOne refresh action ids=${ids.joinToString()}")
        // With no installed instances the alarm is cancelled and not rescheduled, so the refresh
        // cycle stays stopped until scheduleRefresh runs again, as onEnabled does.
        if (ids.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(appContext, GridOneWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
            return
        }
        // When updateLockedWidgetsIfNeeded returns true the method returns before goAsync, so
        // neither content resolution nor the rescheduling in the finally block runs on this path.
        if (updateLockedWidgetsIfNeeded(manager, appContext, ids, defaultHomeWidgetItem())) return

        // goAsync keeps the broadcast alive after onReceive returns; pendingResult.finish must be
        // called once, and the finally block does so even when resolution or rendering throws.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                // Fresh resolution is tried first; an exception is logged and becomes null, and
                // null from either a failure or resolve itself falls back to the saved content. If
                // both are null no widget is updated.
                val content = runCatching {
                    RaceWidgetContentResolver(appContext).resolve()
                }.onFailure {
                    Log.e("GridOneWidget", "GridOne refresh resolve failed", it)
                }.getOrNull() ?: RaceWidgetContentCache.load(appContext)
                if (content != null) {
                    // One entry is built for the batch and reused for every id.
                    val entry = defaultHomeWidgetItem()
                    ids.forEach { id ->
                        runCatching {
                            updateWidgetRespectingMembership(manager, appContext, id, entry) {
                                GridOneWidgetRemoteViews.renderRaceSessionStackMedium(appContext, entry, content)
                            }
                        }.onFailure {
                            Log.e("GridOneWidget", "GridOne refresh update failed id=$id", it)
                        }
                    }
                }
            } finally {
                // Placed in finally so the next alarm is set even after a failed resolve or
                // update; finish comes after it so the broadcast is released only once scheduling
                // was requested.
                WidgetAlarmScheduler.scheduleRefresh(appContext, GridOneWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
                pendingResult.finish()
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Same early exit as the refresh path; when it returns true nothing is drawn here.
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, defaultHomeWidgetItem())) return

        // Cached content is drawn synchronously first, so each instance shows the last saved state
        // at once, possibly with null content, before any network work.
        val cachedContent = RaceWidgetContentCache.load(context)
        appWidgetIds.forEach { appWidgetId ->
            appWidgetManager.updateAppWidget(appWidgetId, GridOneWidgetRemoteViews.renderRaceSessionStackMedium(context, defaultHomeWidgetItem(), cachedContent))
        }

        // Background refresh: a failed resolve falls back silently to the cached content read
        // above, and unlike the refresh action no alarm is scheduled from here.
        val pendingResult = goAsync()
        // invokeOnCompletion runs on normal completion and on failure alike, so the pending result
        // is released even if an update throws; the SupervisorJob in widgetUpdateScope keeps such
        // a failure from cancelling other launches.
        widgetUpdateScope.launch {
            val refreshedContent = runCatching {
                RaceWidgetContentResolver(context).resolve()
            }.getOrNull() ?: cachedContent
            val refreshedEntry = defaultHomeWidgetItem()
            appWidgetIds.forEach { appWidgetId ->
                updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, refreshedEntry) {
                    GridOneWidgetRemoteViews.renderRaceSessionStackMedium(context, refreshedEntry, refreshedContent)
                }
            }
        }.invokeOnCompletion { pendingResult?.finish() }
    }

    /**
     * Called when the first instance of this provider is added, which starts the repeating refresh
     * alarm.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetAlarmScheduler.scheduleRefresh(
            context = context.applicationContext,
            providerClass = GridOneWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE
        )
    }

    /**
     * Called when the last instance is removed, which cancels the alarm with the same action and
     * request code used to schedule it.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler.cancelRefresh(
            context = context.applicationContext,
            providerClass = GridOneWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE
        )
    }

    companion object {
        /**
         * Action string used for scheduled alarms and for requestUpdate; onReceive recognizes a
         * refresh only by equality with it.
         */
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.GRIDONE_WIDGET_REFRESH"
        /**
         * The same code is passed to scheduleRefresh and cancelRefresh so both calls address the
         * same scheduled refresh.
         */
        private const val REFRESH_REQUEST_CODE = 4200

        /**
         * Lets other code trigger a refresh of this provider outside the alarm cycle, through the
         * scheduler and the refresh action.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(
                context = context,
                providerClass = GridOneWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH
            )
        }

        /**
         * True when the scheduler reports installed instances of this provider class.
         */
        fun hasInstalledWidgets(context: Context): Boolean {
            return WidgetAlarmScheduler.hasInstalledWidgets(context, GridOneWidgetProvider::class.java)
        }
    }
}

/**
 * Picks up to three drivers around the favorite for a ranking strip. The favorite's position is
 * taken from its entry in the sorted list, else from favoriteDriver itself when unlisted, else
 * from the first entry. At position 1 or less it returns the first three, at or past the last
 * listed position the last three, otherwise everyone within one place. Example with positions 1 to
 * 20: favorite 7 gives 6, 7, 8; favorite 20 gives 18, 19, 20; no favorite gives 1, 2, 3. Shared
 * positions can yield more than three entries.
 */
internal fun nearbyRaceFutureRankingDrivers(
    favoriteDriver: DriverStanding?,
    standings: List<DriverStanding>,
): List<DriverStanding> {
    if (standings.isEmpty()) return emptyList()
    val sorted = standings.sortedBy { it.position }
    val favoritePosition = (favoriteDriver?.let { fav ->
        sorted.firstOrNull { it.driverId == fav.driverId }
    } ?: favoriteDriver ?: sorted.first()).position
    // Position of the last entry after sorting, the largest number in the list; a favorite at or
    // beyond it selects the tail.
    val championshipLeaderPosition = sorted.lastOrNull()?.position ?: favoritePosition

    return when {
        favoritePosition <= 1 -> sorted.take(3)
        favoritePosition >= championshipLeaderPosition -> sorted.takeLast(3)
        else -> sorted.filter { abs(it.position - favoritePosition) <= 1 }
    }
}

/**
 * Builds an overlay the size of the widget_large drawable: a vertical gradient from the theme's
 * glow color at 24% alpha (61 of 255) at the top to fully transparent at the bottom. Any exception
 * yields null.
 */
internal fun raceFutureLargeGradientBitmap(
    context: Context,
    themeColor: Long,
): Bitmap? {
    return runCatching {
        // With inJustDecodeBounds the decode returns no bitmap and only fills outWidth and
        // outHeight, so the drawable is measured without allocating its pixels.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeResource(context.resources, R.drawable.widget_large, options)

        // A resource that cannot be measured leaves the out sizes at -1; the coercion turns that
        // into a 1 by 1 bitmap instead of an exception.
        val width = options.outWidth.coerceAtLeast(1)
        val height = options.outHeight.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Glow color from the theme palette with its alpha byte replaced by 61.
        val topCenter = raceCountdownMediumThemeColors(themeColor).glow.withAlpha((255 * 0.24f).roundToInt())
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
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
        bitmap
    }.getOrNull()
}

/**
 * Returns the season progress layout from a network schedule, else the repository's cached
 * schedule, else the last saved layout. A freshly built layout is saved before returning; when
 * building yields null the saved layout is returned, so null never replaces what was saved.
 */
internal suspend fun loadSeasonProgressMediumLayout(context: Context): SeasonProgressMediumWidgetLayout? {
    // Display strings come from the localized context, and the backend locale key is read from
    // that same context.
    val displayContext = GridOneLocale.localizedContext(context)
    val locale = GridOneLocale.currentBackendLocaleKey(displayContext)
    // Season is the current calendar year from the device clock in the default time zone.
    val season = Year.now().value
    val repository = ScheduleRepository(context = context, enableLocalCache = true)
    val fresh = runCatching { repository.loadRaceSchedule(season, locale) }
        .onFailure { Log.e("GridOneWidget", "SeasonProgressMedium fresh schedule load failed", it) }
        .getOrNull()
    // With neither a fresh nor a cached schedule the function returns the saved layout and skips
    // building.
    val races = fresh
        ?: repository.loadCachedRaceSchedule(season, locale)
        ?: return SeasonProgressMediumLayoutCache.load(context)

    val nowDate = Instant.now()
    val layout = seasonProgressMediumLayout(
        context = displayContext,
        races = races,
        now = nowDate,
    )
    return if (layout != null) {
        SeasonProgressMediumLayoutCache.save(context, layout)
        layout
    } else {
        SeasonProgressMediumLayoutCache.load(context)
    }
}

/**
 * Unlike the medium loader this always returns a presentation: with no schedule at all it builds
 * from an empty race list, and whatever is built is saved to SeasonProgressBarCache.
 */
internal suspend fun loadSeasonProgressBarPresentation(context: Context): SeasonProgressBarPresentation {
    val displayContext = GridOneLocale.localizedContext(context)
    val locale = GridOneLocale.currentBackendLocaleKey(displayContext)
    val season = Year.now().value
    val repository = ScheduleRepository(context = context, enableLocalCache = true)
    val fresh = runCatching { repository.loadRaceSchedule(season, locale) }
        .onFailure { Log.e("GridOneWidget", "SeasonProgressBar fresh schedule load failed", it) }
        .getOrNull()
    val races = fresh ?: repository.loadCachedRaceSchedule(season, locale).orEmpty()
    val nowDate = Instant.now()
    return SeasonProgressBarRenderer.buildPresentation(
        context = displayContext,
        races = races,
        now = nowDate,
    ).also { SeasonProgressBarCache.save(context, it) }
}

/**
 * Picks the favorite driver from cached data. With no favorite id the single cached standing is
 * returned whatever its driver. With an id the cached list is searched first, then the single
 * standing is accepted only if its id matches, else null. Example: id X, list without X, single
 * cached standing for Y gives null.
 */
fun resolveCachedFavoriteDriver(
    driversList: List<DriverStanding>,
    singleCached: DriverStanding?,
    favoriteDriverId: String?,
): DriverStanding? {
    if (favoriteDriverId == null) return singleCached
    return driversList.firstOrNull { it.driverId == favoriteDriverId }
        ?: singleCached?.takeIf { it.driverId == favoriteDriverId }
}

fun cachedFavoriteDriverStanding(context: Context, appWidgetId: Int? = null): DriverStanding? {
    // Blank stored ids count as no favorite, so they take the single-cached path.
    val favoriteDriverId = WidgetFavoriteStore(context).loadDriverId(appWidgetId)?.takeIf { it.isNotBlank() }
    return resolveCachedFavoriteDriver(
        driversList = WidgetStandingsCache.loadDriversList(context),
        singleCached = WidgetStandingsCache.loadDriverStanding(context),
        favoriteDriverId = favoriteDriverId,
    )
}

/**
 * Team counterpart of resolveCachedFavoriteDriver with the same three rules, matching on teamId.
 */
fun resolveCachedFavoriteTeam(
    constructorsList: List<ConstructorStanding>,
    singleCached: ConstructorStanding?,
    favoriteTeamId: String?,
): ConstructorStanding? {
    if (favoriteTeamId == null) return singleCached
    return constructorsList.firstOrNull { it.teamId == favoriteTeamId }
        ?: singleCached?.takeIf { it.teamId == favoriteTeamId }
}

/**
 * Builds a zeroed constructor placeholder at position 1; a null or blank id uses a built-in
 * fallback token, and the color falls back to a fixed hex when the catalog has none. Name and
 * chassis code come from F1EntityCatalog for the resolved token.
 */
fun defaultConstructorStanding(teamId: String? = null): ConstructorStanding {
    val token = teamId?.takeIf { it.isNotBlank() } ?: "mclaren"
    val name = F1EntityCatalog.teamWidgetDisplayName(token)
    return ConstructorStanding(
        position = 1,
        points = 0.0,
        wins = 0,
        podiums = 0,
        polePositions = 0,
        teamId = token,
        teamName = name,
        nationality = null,
        teamCode = F1EntityCatalog.teamChassisCode(token, name),
        teamColorHex = F1EntityCatalog.teamHexFor(token, name) ?: "#FF7700",
    )
}

/**
 * Builds zeroed driver placeholders for the team, numbered 1 upward in catalog roster order and
 * carrying the team's id, name and color. An empty roster yields two fixed placeholder drivers
 * with the same team fields instead.
 */
fun defaultTeamBattleDrivers(team: ConstructorStanding): List<DriverStanding> {
    val roster = F1EntityCatalog.teamDrivers(team.teamId, team.teamName)
    if (roster.isEmpty()) {
        return listOf(
            DriverStanding(
                position = 1,
                points = 0.0,
                wins = 0,
                podiums = 0,
                polePositions = 0,
                driverId = "norris",
                driverCode = "NOR",
                driverName = "Lando Norris",
                nationality = null,
                teamId = team.teamId,
                teamName = team.teamName,
                teamColorHex = team.teamColorHex,
            ),
            DriverStanding(
                position = 2,
                points = 0.0,
                wins = 0,
                podiums = 0,
                polePositions = 0,
                driverId = "piastri",
                driverCode = "PIA",
                driverName = "Oscar Piastri",
                nationality = null,
                teamId = team.teamId,
                teamName = team.teamName,
                teamColorHex = team.teamColorHex,
            ),
        )
    }

    return roster.mapIndexed { index, driver ->
        DriverStanding(
            position = index + 1,
            points = 0.0,
            wins = 0,
            podiums = 0,
            polePositions = 0,
            driverId = driver.assetToken,
            driverCode = driver.tla,
            driverName = driver.fullName,
            nationality = null,
            teamId = team.teamId,
            teamName = team.teamName,
            teamColorHex = team.teamColorHex,
        )
    }
}

/**
 * Rebuilds a standings snapshot from the widget cache only when both the driver and constructor
 * lists are non-empty; seasonYear is set to the current calendar year rather than read from the
 * cache.
 */
fun resolveStandingsSnapshotFromWidgetCache(context: Context): StandingsSnapshot? {
    val constructors = WidgetStandingsCache.loadConstructorsList(context)
    val drivers = WidgetStandingsCache.loadDriversList(context)
    return if (constructors.isNotEmpty() && drivers.isNotEmpty()) {
        StandingsSnapshot(
            seasonYear = Year.now().value,
            drivers = drivers,
            constructors = constructors,
        )
    } else {
        null
    }
}

/**
 * Always returns a standing. The chain is the resolver above, then, only when no favorite is set,
 * the first cached constructor, then a placeholder built with the favorite id. Example: a favorite
 * id absent from the cache gives a placeholder for that id, not the cache's first team.
 */
fun cachedFavoriteTeamStanding(context: Context, appWidgetId: Int? = null): ConstructorStanding {
    val favoriteTeamId = WidgetFavoriteStore(context).loadTeamId(appWidgetId)?.takeIf { it.isNotBlank() }
    return resolveCachedFavoriteTeam(
        constructorsList = WidgetStandingsCache.loadConstructorsList(context),
        singleCached = WidgetStandingsCache.loadConstructorStanding(context),
        favoriteTeamId = favoriteTeamId,
    ) ?: (if (favoriteTeamId == null) WidgetStandingsCache.loadConstructorsList(context).firstOrNull() else null)
        ?: defaultConstructorStanding(favoriteTeamId)
}

/**
 * Returns the favorite driver from fresh or repository-cached standings, falling back to the first
 * listed driver when the favorite is unset or absent; null only when no snapshot is available or
 * it lists no drivers.
 */
internal suspend fun loadFavoriteDriverStanding(context: Context, appWidgetId: Int? = null): DriverStanding? {
    val favoriteId = WidgetFavoriteStore(context).loadDriverId(appWidgetId)?.takeIf { it.isNotBlank() }
    val locale = GridOneLocale.currentBackendLocaleKey(context)
    Log.d(
        "GridOneWidget",
        "loadFavoriteDriverStanding favoriteDriverId=$favoriteId locale=$locale appWidgetId=$appWidgetId",
    )
    val repository = StandingsRepository(context, true)
    // Fall back to cached standings when the fresh load fails.
    val snapshot = runCatching { repository.loadStandings(localeKey = locale) }
        .onFailure { Log.e("GridOneWidget", "loadFavoriteDriverStanding fresh standings failed", it) }
        .getOrNull() ?: repository.loadCachedStandings(localeKey = locale) ?: return null

    // The null check on favoriteId stops an unset favorite from matching any entry, so the first
    // driver is taken instead.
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
 * Same selection, but loadStandings runs without runCatching and without a cache fallback, so any
 * exception reaches the caller. Returns the match with the full driver list, null only when that
 * list is empty.
 */
internal suspend fun loadFavoriteDriverWithStandings(context: Context, appWidgetId: Int? = null): DriverWithStandings? {
    val favoriteId = WidgetFavoriteStore(context).loadDriverId(appWidgetId)?.takeIf { it.isNotBlank() }
    val locale = GridOneLocale.currentBackendLocaleKey(context)
    val repository = StandingsRepository(context, true)
    val snapshotResult = repository.loadStandings(localeKey = locale)
    val match = snapshotResult.drivers.firstOrNull { favoriteId != null && it.driverId == favoriteId }
        ?: snapshotResult.drivers.firstOrNull()
    return match?.let { DriverWithStandings(it, snapshotResult.drivers) }
}

/**
 * Team counterpart of loadFavoriteDriverStanding: fresh then cached standings, the favorite team
 * else the first constructor, null without a snapshot or constructors.
 */
suspend fun loadFavoriteTeamStanding(context: Context, appWidgetId: Int? = null): ConstructorStanding? {
    val favoriteId = WidgetFavoriteStore(context).loadTeamId(appWidgetId)?.takeIf { it.isNotBlank() }
    val locale = GridOneLocale.currentBackendLocaleKey(context)
    Log.d(
        "GridOneWidget",
        "loadFavoriteTeamStanding favoriteTeamId=$favoriteId locale=$locale appWidgetId=$appWidgetId",
    )
    val repository = StandingsRepository(context, true)
    // Fall back to cached standings when the fresh load fails.
    val snapshot = runCatching { repository.loadStandings(localeKey = locale) }
        .onFailure { Log.e("GridOneWidget", "loadFavoriteTeamStanding fresh standings failed", it) }
        .getOrNull() ?: repository.loadCachedStandings(localeKey = locale) ?: return null

    // The first constructor is the fallback whenever no teamId equals the stored favorite.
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

/**
 * Builds data for the medium favorite-driver view: standing, per-round sources, round count and
 * the driver list. requireSelectedDriver makes it strict: a set favorite that is absent returns
 * null, round sources never come from the widget cache, and nothing is written to that cache. In
 * the default mode the driver list and round data are saved.
 */
internal suspend fun loadFavoriteDriverMediumData(
    context: Context,
    appWidgetId: Int? = null,
    requireSelectedDriver: Boolean = false,
): FavoriteDriverMediumData? {
    // Blank stored ids count as no favorite.
    val favoriteDriverId = WidgetFavoriteStore(context).loadDriverId(appWidgetId)
        ?.takeIf { it.isNotBlank() }
    val localeKey = GridOneLocale.currentBackendLocaleKey(context)
    Log.d("GridOneWidget", "loadFavoriteDriverMediumData favoriteDriverId=$favoriteDriverId locale=$localeKey appWidgetId=$appWidgetId")
    val standingsRepository = StandingsRepository(context, true)
    val snapshot = runCatching { standingsRepository.loadStandings(localeKey = localeKey) }
        .onFailure { Log.e("GridOneWidget", "loadFavoriteDriverMediumData fresh standings failed", it) }
        .getOrNull()
        ?: standingsRepository.loadCachedStandings(localeKey = localeKey)
        ?: return null
    // Fall back to the first driver unless a specific selected driver is required.
    val standing: DriverStanding = snapshot.drivers.firstOrNull { it.driverId == favoriteDriverId }
        ?: (if (requireSelectedDriver && favoriteDriverId != null) null else snapshot.drivers.firstOrNull())
        ?: return null
    // Fresh rounds for the chosen driver are converted to widget round sources; an exception or an
    // empty result counts as a miss.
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
            // In strict mode a miss leaves the round sources null instead of reading cached ones.
            null
        } else {
            // Cached sources are keyed by the chosen standing's driver id, which can differ from
            // the favorite when the first driver was taken.
            WidgetStandingsCache.loadDriverMediumRoundSources(context, standing.driverId)
        }
    Log.d("GridOneWidget", "loadFavoriteDriverMediumData drivers=${snapshot.drivers.size} driver=${standing.driverId} rounds=${timelineEntries?.size ?: 0}")
    // The season schedule is used only for its length; a failure or null from the network falls
    // back to the repository's cached schedule.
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
    // Highest round number in the round sources, used when no schedule is available.
    val roundsFromPoints = timelineEntries?.maxOfOrNull { it.round }
    Log.d("GridOneWidget", "totalRounds calc: seasonRoundsSize=${seasonRounds?.size}, maxRoundFromPoints=$roundsFromPoints")
    // Schedule length when non-empty, else the highest round in the sources, else the fixed 24.
    // Example: empty schedule and sources reaching round 5 give 5; no schedule and no sources give
    // 24.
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
        standings = snapshot.drivers,
    )
    // Cache writes happen only in default mode; the driver list is saved each time, medium data
    // only when round sources exist, so an empty result leaves saved rounds as they were.
    if (!requireSelectedDriver) {
        WidgetStandingsCache.saveDriversList(context, snapshot.drivers)
        if (!result.roundSources.isNullOrEmpty()) {
            WidgetStandingsCache.saveDriverMediumData(context, result.standing, result.roundSources, result.totalRounds)
        }
    }
    return result
}

/**
 * Cache-only counterpart that does no network work. A null id takes the first cached driver; an id
 * not in the cache returns null, as does a missing cached snapshot.
 */
internal fun cachedDriverTimelineData(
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
    // Cached season points may be absent, which leaves the round sources null.
    val points = StandingDetailRepository(context, true)
        .loadCachedDriverSeasonPoints(standing.driverId, snapshot.seasonYear, localeKey)
    val roundSources = points?.let { weekendEntries ->
        weekendEntries.toFavoriteDriverMediumRounds().map { it.toWidgetRoundSource() }
    }
    val seasonRounds = ScheduleRepository(context, true).loadCachedRaceSchedule(snapshot.seasonYear, localeKey)
    // The round total uses the cached schedule's size whenever a schedule is cached, even an empty
    // one, then the highest round in the sources, then 24.
    return FavoriteDriverMediumData(
        standing = standing,
        roundSources = roundSources,
        totalRounds = seasonRounds?.size ?: roundSources?.maxOfOrNull { it.round } ?: 24,
        standings = snapshot.drivers,
    )
}

/**
 * Builds data for the medium favorite-team view: the team standing, its top two drivers, their
 * merged round sources and the season round count. Returns null only without any standings
 * snapshot or with no constructors. The standing and the two drivers are saved on each successful
 * call; round data only when non-empty.
 */
suspend fun loadFavoriteTeamMediumData(
    context: Context,
    appWidgetId: Int? = null
): FavoriteTeamMediumData? {
    val favoriteTeamId = WidgetFavoriteStore(context).loadTeamId(appWidgetId)?.takeIf { it.isNotBlank() }
    val locale = GridOneLocale.currentBackendLocaleKey(context)
    Log.d("GridOneWidget", "loadFavoriteTeamMediumData favoriteTeamId=$favoriteTeamId locale=$locale appWidgetId=$appWidgetId")
    val standingsRepository = StandingsRepository(context, true)
    val freshSnapshot = runCatching { standingsRepository.loadStandings(localeKey = locale) }
        .onFailure { Log.e("GridOneWidget", "loadFavoriteTeamMediumData fresh standings failed", it) }
        .getOrNull()
    val snapshot = freshSnapshot ?: standingsRepository.loadCachedStandings(localeKey = locale)
        ?: return null

    val standing = snapshot.constructors
        .firstOrNull { it.teamId == favoriteTeamId }
        ?: snapshot.constructors.firstOrNull()
        ?: return null

    // Team drivers come from the snapshot matched by id, then by name, reduced to the two ranked
    // highest by favoriteTeamMediumDrivers.
    val mediumDrivers = favoriteTeamMediumDrivers(resolvedFavoriteTeamDrivers(snapshot.drivers, standing))

    // With no team drivers no round sources are loaded and the team cache is not consulted either.
    val freshRoundSources = if (mediumDrivers.isEmpty()) {
        null
    } else {
        // Fresh sources that fail or come back empty fall back to cached sources keyed by team id.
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

    // Only the schedule's length is used; network first, then the cached schedule.
    val meetings = runCatching {
        ScheduleRepository(context, true).loadRaceSchedule(snapshot.seasonYear, locale)
    }.onFailure { Log.e("GridOneWidget", "TeamMedium load meetings failed, trying cache", it) }
        .getOrNull()
        ?: ScheduleRepository(context, true).loadCachedRaceSchedule(snapshot.seasonYear, locale)

    // Same rule as the driver loader: non-empty schedule size, else highest source round, else 24.
    val fallbackRoundTotal = meetings?.takeIf { it.isNotEmpty() }?.size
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
        if (!it.roundSources.isNullOrEmpty()) {
            WidgetStandingsCache.saveTeamMediumData(context, it.standing, it.roundSources, it.totalRounds)
        }
    }
}

/**
 * Like the medium team loader but never returns null, since each step has a fallback. The snapshot
 * comes from the network, the repository cache or the widget-cache lists; the standing from the
 * favorite, the first constructor, the cached favorite or a placeholder.
 */
suspend fun loadFavoriteTeamLargeData(
    context: Context,
    appWidgetId: Int? = null
): FavoriteTeamLargeData {
    val favoriteTeamId = WidgetFavoriteStore(context).loadTeamId(appWidgetId)?.takeIf { it.isNotBlank() }
    val locale = GridOneLocale.currentBackendLocaleKey(context)
    Log.d("GridOneWidget", "loadFavoriteTeamLargeData favoriteTeamId=$favoriteTeamId locale=$locale appWidgetId=$appWidgetId")
    val standingsRepository = StandingsRepository(context, true)
    val freshSnapshot = runCatching { standingsRepository.loadStandings(localeKey = locale) }
        .onFailure { Log.e("GridOneWidget", "loadFavoriteTeamLargeData fresh standings failed", it) }
        .getOrNull()
    val snapshot = freshSnapshot ?: standingsRepository.loadCachedStandings(localeKey = locale)
        ?: resolveStandingsSnapshotFromWidgetCache(context)

    val standing = snapshot?.constructors?.firstOrNull { it.teamId == favoriteTeamId }
        ?: snapshot?.constructors?.firstOrNull()
        ?: cachedFavoriteTeamStanding(context, appWidgetId)
        ?: defaultConstructorStanding(favoriteTeamId)

    // Each source must supply at least two drivers before it is accepted: the team's top two from
    // the snapshot, then cached battle drivers for the team, then catalog placeholders. Example: a
    // snapshot with only one driver for the team moves on to the cached pair.
    val largeDrivers = snapshot
        ?.let { favoriteTeamMediumDrivers(resolvedFavoriteTeamDrivers(it.drivers, standing)) }
        .orEmpty()
        .takeIf { it.size >= 2 }
        ?: WidgetStandingsCache.loadTeamBattleDrivers(context, standing.teamId).takeIf { it.size >= 2 }
        ?: defaultTeamBattleDrivers(standing)
    // DNF data is added to the chosen drivers; seasonYear is null when no snapshot was found.
    val enrichedLargeDrivers = enrichTeamBattleDriversDnfs(
        context = context,
        drivers = largeDrivers,
        seasonYear = snapshot?.seasonYear,
        localeKey = locale
    )

    // Constructor table for the view: the snapshot's list, then the cached list, then a one-entry
    // list with the chosen standing, so it is never empty.
    val standings = snapshot?.constructors
        ?.takeIf { it.isNotEmpty() }
        ?: WidgetStandingsCache.loadConstructorsList(context).takeIf { it.isNotEmpty() }
        ?: listOf(standing)

    return FavoriteTeamLargeData(
        standing = standing,
        drivers = enrichedLargeDrivers,
        standings = standings
    ).also {
        // The standing, drivers and constructor list are written back to the widget cache on every
        // call.
        WidgetStandingsCache.saveConstructorStanding(context, it.standing)
        WidgetStandingsCache.saveTeamBattleDrivers(context, it.standing.teamId, it.drivers)
        if (it.standings.isNotEmpty()) WidgetStandingsCache.saveConstructorsList(context, it.standings)
    }
}

/**
 * Uses the same fallback chain as the large loader for the team-battle view and returns the
 * favorite team with its top two drivers and their DNF data.
 */
suspend fun loadFavoriteTeamBattleData(
    context: Context,
    appWidgetId: Int? = null,
): FavoriteTeamBattleData {
    val favoriteTeamId = WidgetFavoriteStore(context).loadTeamId(appWidgetId)
        ?.takeIf { it.isNotBlank() }
    val locale = GridOneLocale.currentBackendLocaleKey(context)
    Log.d(
        "GridOneWidget",
        "loadFavoriteTeamBattleData favoriteTeamId=$favoriteTeamId locale=$locale appWidgetId=$appWidgetId",
    )

    val repository = StandingsRepository(context, enableLocalCache = true)
    val snapshot: StandingsSnapshot? = runCatching {
        repository.loadStandings(localeKey = locale)
    }.onFailure {
        Log.e("GridOneWidget", "loadFavoriteTeamBattleData fresh standings failed", it)
    }.getOrNull() ?: repository.loadCachedStandings(localeKey = locale)
        ?: resolveStandingsSnapshotFromWidgetCache(context)

    // A favorite id missing from the snapshot falls to the snapshot's first constructor, not to
    // the cache.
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
    // Snapshot drivers are accepted only as a pair or more; otherwise the team's cached pair, then
    // catalog placeholders.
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
        // Only calls without a widget id write the shared cache entries, so per-widget loads leave
        // those entries as they were.
        if (appWidgetId == null) {
            WidgetStandingsCache.saveConstructorStanding(context, it.standing)
            WidgetStandingsCache.saveTeamBattleDrivers(context, it.standing.teamId, it.drivers)
        }
    }
}

/**
 * Adds DNF data to each driver by running enrichDriverDnfs concurrently, one coroutine per driver;
 * awaitAll returns results in input order. If any call throws, coroutineScope cancels the others
 * and rethrows to the caller.
 */
private suspend fun enrichTeamBattleDriversDnfs(
    context: Context,
    drivers: List<DriverStanding>,
    seasonYear: Int?,
    localeKey: String,
): List<DriverStanding> {
    // With fewer than two drivers the list is returned untouched and no repository is created.
    if (drivers.size < 2) return drivers
    val detailRepo = StandingDetailRepository(context, enableLocalCache = true)
    return coroutineScope {
        drivers.map { driver ->
            async {
                enrichDriverDnfs(
                    standing = driver,
                    repository = detailRepo,
                    seasonYear = seasonYear,
                    localeKey = localeKey,
                )
            }
        }.awaitAll()
    }
}

/**
 * Team drivers by exact teamId; if none match, by teamName; the result can still be empty.
 */
private fun resolvedFavoriteTeamDrivers(
    driverStandings: List<DriverStanding>,
    favoriteTeam: ConstructorStanding,
): List<DriverStanding> =
    driverStandings.filter { driver -> driver.teamId == favoriteTeam.teamId }
        .takeIf { it.isNotEmpty() }
        ?: driverStandings.filter { driver -> driver.teamName == favoriteTeam.teamName }

/**
 * Ranks by points and then wins, both descending, then by championship position and name, both
 * ascending, and keeps the first two. Example: two drivers level on 100 points with 3 and 2 wins
 * put the 3-win driver first.
 */
private fun favoriteTeamMediumDrivers(drivers: List<DriverStanding>): List<DriverStanding> =
    drivers.sortedWith(
        compareByDescending<DriverStanding> { it.points }
            .thenByDescending { it.wins }
            .thenBy { it.position }
            .thenBy { it.driverName },
    )
        .take(2)

/**
 * Loads each driver's round collection concurrently, then merges the collections through
 * favoriteTeamMediumRoundSources. The seasonYear default is read from the clock at each call.
 */
private suspend fun loadFavoriteTeamMediumRoundSources(
    drivers: List<DriverStanding>,
    seasonYear: Int = Year.now().value,
    localeKey: String,
): List<TeamMediumRoundSource> = coroutineScope {
    val repository = StandingDetailRepository(enableLocalCache = true)
    val roundCollections = drivers.map { driver ->
        async {
            loadFavoriteDriverRoundCollection(
                standing = driver,
                seasonYear = seasonYear,
                localeKey = localeKey,
                repository = repository,
            )
        }
    }.awaitAll()
    favoriteTeamMediumRoundSources(roundCollections)
}

/**
 * Process-wide scope for widget work on the IO dispatcher; with SupervisorJob one failed launch
 * does not cancel the scope or other running launches.
 */
val widgetUpdateScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * Paints the medium countdown background at the geometry's dp size: a base fill, a vertical
 * deep-to-mid gradient from the theme colors, and a blurred oval glow at 95% alpha (242 of 255).
 * Offsets are dp times geometry.scale times density. Any failure returns null.
 */
internal fun raceCountdownMediumBackgroundBitmap(
    context: Context,
    themeColor: Long,
    geometry: RaceCountdownMediumGeometry,
): Bitmap? {
    return runCatching {
        val density = context.resources.displayMetrics.density
        val widthPx = (geometry.widthDp * density).roundToInt().coerceAtLeast(1)
        val heightPx = (geometry.heightDp * density).roundToInt().coerceAtLeast(1)
        val scale = geometry.scale
        val colors = raceCountdownMediumThemeColors(themeColor)
        val bitmap = createBitmap(widthPx, heightPx)
        val canvas = Canvas(bitmap)
        // The base fill sits under the gradient so any transparency in the theme colors blends
        // over it rather than over an empty bitmap.
        canvas.drawColor("#121212".toColorInt())

        val gradientPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                0f,
                0f,
                0f,
                heightPx.toFloat(),
                colors.deep,
                colors.mid,
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawRect(0f, 0f, widthPx.toFloat(), heightPx.toFloat(), gradientPaint)

        val centerX = widthPx / 2f
        // Example: scale 1 and density 2 put the glow centre 371 px down, with a 912 by 414 px
        // oval blurred by 32 px; parts outside the bitmap are clipped.
        val centerY = 185.5f * scale * density
        val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colors.glow.withAlpha((0.95f * 255f).roundToInt())
            maskFilter = BlurMaskFilter(16f * scale * density, BlurMaskFilter.Blur.NORMAL)
        }
        val glowWidth = 456f * scale * density
        val glowHeight = 207f * scale * density
        canvas.drawOval(
            RectF(
                centerX - glowWidth / 2f,
                centerY - glowHeight / 2f,
                centerX + glowWidth / 2f,
                centerY + glowHeight / 2f,
            ),
            glowPaint,
        )

        bitmap
    }.getOrNull()
}

/**
 * Square 164 dp hero background: a base fill plus a soft accent glow at 26% alpha (66 of 255). The
 * 220 by 116 dp oval is centred 150 dp down, so its lower half falls past the 164 dp edge and only
 * the upper part shows.
 */
internal fun favoriteDriverHeroBackgroundBitmap(
    context: Context,
    accentColor: Int,
): Bitmap {
    val density = context.resources.displayMetrics.density
    val sizePx = (164f * density).roundToInt().coerceAtLeast(1)
    val bitmap = createBitmap(sizePx, sizePx)
    val canvas = Canvas(bitmap)
    canvas.drawColor("#121212".toColorInt())

    val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accentColor.withAlpha((0.26f * 255f).roundToInt())
        maskFilter = BlurMaskFilter(28f * density, BlurMaskFilter.Blur.NORMAL)
    }
    val centerX = sizePx / 2f
    val centerY = 150f * density
    canvas.drawOval(
        RectF(
            centerX - 110f * density,
            centerY - 58f * density,
            centerX + 110f * density,
            centerY + 58f * density,
        ),
        glowPaint,
    )
    return bitmap
}

/**
 * Small snapshot background: the widget_small drawable stretched to the square, or a flat fill
 * when it cannot be decoded, then the accent glow and an optional driver-number image.
 */
internal fun favoriteDriverSnapshotBackgroundBitmap(
    context: Context,
    accentColor: Int,
    @DrawableRes driverNumberRes: Int? = null,
): Bitmap {
    val density = context.resources.displayMetrics.density
    // Density is clamped to 1..2, so the bitmap stops growing on denser screens. Example: density
    // 3 gives scale 2 and a 328 px square; density 0.75 gives scale 1 and 164 px.
    val scale = density.coerceIn(1f, 2f)
    val sizePx = (164f * scale).roundToInt().coerceAtLeast(1)
    val bitmap = createBitmap(sizePx, sizePx)
    val canvas = Canvas(bitmap)

    val widgetBackground = BitmapFactory.decodeResource(
        context.resources,
        R.drawable.widget_small,
    )
    if (widgetBackground != null) {
        canvas.drawBitmap(
            widgetBackground,
            null,
            RectF(0f, 0f, sizePx.toFloat(), sizePx.toFloat()),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
    } else {
        canvas.drawColor("#121212".toColorInt())
    }

    val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accentColor
        maskFilter = BlurMaskFilter(54f * scale, BlurMaskFilter.Blur.NORMAL)
    }
    val centerX = sizePx / 2f
    // The centre sits 7 units above the top edge, so only the lower part of the 132 by 128 oval
    // glow lands in the bitmap.
    val centerY = -7f * scale
    canvas.drawOval(
        RectF(
            centerX - (132f * scale) / 2f,
            centerY - (128f * scale) / 2f,
            centerX + (132f * scale) / 2f,
            centerY + (128f * scale) / 2f,
        ),
        glowPaint,
    )

    // Zero is treated like null because it is not a valid resource id; a resource that fails to
    // decode is skipped by the null-safe let.
    if (driverNumberRes != null && driverNumberRes != 0) {
        BitmapFactory.decodeResource(context.resources, driverNumberRes)?.let { bitmap ->
            val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                // SRC_IN with white turns every visible pixel of the image white while keeping its
                // shape's alpha, and paint alpha 51 of 255 makes it a 20% watermark.
                colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                alpha = (0.20f * 255f).roundToInt()
            }
            // The 160 by 160 number image is centred 25 units down, so its upper part is cropped
            // by the top edge.
            val top = 25f * scale
            val half = (160f * scale) / 2f
            canvas.drawBitmap(
                bitmap,
                null,
                RectF(centerX - half, top - half, centerX + half, top + half),
                numberPaint,
            )
        }
    }
    return bitmap
}

/**
 * Medium variant at 349 by 164 scaled units with the accent glow and number watermark toward the
 * right. Density is clamped to 1..1.35. Example: density 2.75 gives scale 1.35 and a 471 by 221 px
 * bitmap.
 */
internal fun favoriteDriverSnapshotMediumBackgroundBitmap(
    context: Context,
    accentColor: Int,
    @DrawableRes driverNumberRes: Int? = null,
): Bitmap {
    val density = context.resources.displayMetrics.density
    val scale = density.coerceIn(1f, 1.35f)
    val widthPx = (349f * scale).roundToInt().coerceAtLeast(1)
    val heightPx = (164f * scale).roundToInt().coerceAtLeast(1)
    val bitmap = createBitmap(widthPx, heightPx)
    val canvas = Canvas(bitmap)

    val widgetBackground = BitmapFactory.decodeResource(
        context.resources,
        R.drawable.widget_medium,
    )
    if (widgetBackground != null) {
        canvas.drawBitmap(
            widgetBackground,
            null,
            RectF(0f, 0f, widthPx.toFloat(), heightPx.toFloat()),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
    } else {
        canvas.drawColor("#121212".toColorInt())
    }

    val heroGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accentColor
        maskFilter = BlurMaskFilter(70f * scale, BlurMaskFilter.Blur.NORMAL)
    }
    // Glow centre (262, 52.5) with a 180 by 160 oval and a 70-unit blur, all multiplied by scale.
    val glowCenterX = 262f * scale
    val glowCenterY = 52.5f * scale
    val glowHalfWidth = 180f * scale / 2f
    val glowHalfHeight = 160f * scale / 2f
    canvas.drawOval(
        RectF(
            glowCenterX - glowHalfWidth,
            glowCenterY - glowHalfHeight,
            glowCenterX + glowHalfWidth,
            glowCenterY + glowHalfHeight,
        ),
        heroGlowPaint,
    )

    if (driverNumberRes != null && driverNumberRes != 0) {
        BitmapFactory.decodeResource(context.resources, driverNumberRes)?.let { bitmap ->
            val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                alpha = (0.20f * 255f).roundToInt()
            }
            // The number image is 160 units square centred at (267, 20), so it runs past the top
            // edge.
            val centerX = 267f * scale
            val centerY = 20f * scale
            val half = 80f * scale
            canvas.drawBitmap(
                bitmap,
                null,
                RectF(centerX - half, centerY - half, centerX + half, centerY + half),
                numberPaint,
            )
        }
    }
    return bitmap
}

/**
 * Large variant: the same clamp, the widget_large drawable, a height of 365 units, and the glow
 * and number at the same coordinates as the medium variant, so both sit in its top-right area.
 * Example: density 2 gives scale 1.35 and 471 by 493 px.
 */
internal fun favoriteDriverSnapshotLargeBackgroundBitmap(
    context: Context,
    accentColor: Int,
    @DrawableRes driverNumberRes: Int? = null,
): Bitmap {
    val density = context.resources.displayMetrics.density
    val scale = density.coerceIn(1f, 1.35f)
    val widthPx = (349f * scale).roundToInt().coerceAtLeast(1)
    val heightPx = (365f * scale).roundToInt().coerceAtLeast(1)
    val bitmap = createBitmap(widthPx, heightPx)
    val canvas = Canvas(bitmap)

    val widgetBackground = BitmapFactory.decodeResource(
        context.resources,
        R.drawable.widget_large,
    )
    if (widgetBackground != null) {
        canvas.drawBitmap(
            widgetBackground,
            null,
            RectF(0f, 0f, widthPx.toFloat(), heightPx.toFloat()),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
    } else {
        canvas.drawColor("#121212".toColorInt())
    }

    val heroGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accentColor
        maskFilter = BlurMaskFilter(70f * scale, BlurMaskFilter.Blur.NORMAL)
    }
    val glowCenterX = 262f * scale
    val glowCenterY = 52.5f * scale
    val glowHalfWidth = 180f * scale / 2f
    val glowHalfHeight = 160f * scale / 2f
    canvas.drawOval(
        RectF(
            glowCenterX - glowHalfWidth,
            glowCenterY - glowHalfHeight,
            glowCenterX + glowHalfWidth,
            glowCenterY + glowHalfHeight,
        ),
        heroGlowPaint,
    )

    if (driverNumberRes != null && driverNumberRes != 0) {
        BitmapFactory.decodeResource(context.resources, driverNumberRes)?.let { bitmap ->
            val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                alpha = (0.20f * 255f).roundToInt()
            }
            val centerX = 267f * scale
            val centerY = 20f * scale
            val half = 80f * scale
            canvas.drawBitmap(
                bitmap,
                null,
                RectF(centerX - half, centerY - half, centerX + half, centerY + half),
                numberPaint,
            )
        }
    }
    return bitmap
}

/**
 * Team snapshot background scaled by raw density with no clamp, unlike the driver snapshot;
 * density 3 gives a 492 px square. The glow is centred 171 dp down, below the 164 dp edge, so only
 * its top shows, rising from the bottom.
 */
internal fun favoriteTeamSnapshotBackgroundBitmap(
    context: Context,
    accentColor: Int,
): Bitmap {
    val density = context.resources.displayMetrics.density
    val sizePx = (164f * density).roundToInt().coerceAtLeast(1)
    val bitmap = createBitmap(sizePx, sizePx)
    val canvas = Canvas(bitmap)

    val widgetBackground = BitmapFactory.decodeResource(
        context.resources,
        R.drawable.widget_small,
    )
    if (widgetBackground != null) {
        canvas.drawBitmap(
            widgetBackground,
            null,
            RectF(0f, 0f, sizePx.toFloat(), sizePx.toFloat()),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
    } else {
        canvas.drawColor("#121212".toColorInt())
    }

    val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accentColor
        maskFilter = BlurMaskFilter(54f * density, BlurMaskFilter.Blur.NORMAL)
    }
    val centerX = sizePx / 2f
    val centerY = 171f * density
    canvas.drawOval(
        RectF(
            centerX - (132f * density) / 2f,
            centerY - (128f * density) / 2f,
            centerX + (132f * density) / 2f,
            centerY + (128f * density) / 2f,
        ),
        glowPaint,
    )
    return bitmap
}

/**
 * Number of the 13 lightable pills to light for a progress fraction: clamped to 0..1, multiplied
 * by 13 and rounded. Example: 0.5 gives 6.5 and rounds to 7; 1.2 gives 13; -0.1 gives 0.
 */
internal fun seasonProgressSnapshotHighlightCount(progressFraction: Float): Int {
    return (progressFraction.coerceIn(0f, 1f) * 13f)
        .roundToInt()
        .coerceIn(0, 13)
}

/**
 * Small season-progress snapshot: a base fill, two blurred color glows, a column of tick lines and
 * a column of 15 pills whose lower ones light in proportion to progressFraction.
 */
internal fun seasonProgressSnapshotSmallBitmap(
    context: Context,
    progressFraction: Float,
): Bitmap {
    val density = context.resources.displayMetrics.density
    val sizePx = (164f * density).roundToInt().coerceAtLeast(1)
    val bitmap = createBitmap(sizePx, sizePx)
    val canvas = Canvas(bitmap)

    canvas.drawColor("#121212".toColorInt())

    // Local helper drawing one blurred oval; centre and size are in pixels, while the blur is
    // given in dp and converted here.
    fun drawGlow(color: Int, centerX: Float, centerY: Float, widthPx: Float, heightPx: Float, blurDp: Float) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            maskFilter = BlurMaskFilter(blurDp * density, BlurMaskFilter.Blur.NORMAL)
        }
        canvas.drawOval(
            RectF(
                centerX - widthPx / 2f,
                centerY - heightPx / 2f,
                centerX + widthPx / 2f,
                centerY + heightPx / 2f,
            ),
            paint,
        )
    }

    drawGlow(
        color = "#D0250048".toColorInt(),
        centerX = 112f * density,
        centerY = 72f * density,
        widthPx = 150f * density,
        heightPx = 142f * density,
        blurDp = 48f,
    )
    drawGlow(
        color = "#FF5A04DB".toColorInt(),
        centerX = 160f * density,
        centerY = 121f * density,
        widthPx = 108f * density,
        heightPx = 126f * density,
        blurDp = 54f,
    )

    val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb((0.10f * 255f).roundToInt(), 255, 255, 255)
    }
    // 35 ticks 5 dp apart, starting 4 dp above the top edge; each is 1 dp tall and ends at 107 dp.
    // Every fifth tick starts at 99 dp instead of 103, making it 8 dp long instead of 4.
    repeat(35) { index ->
        val y = (-4f + index * 5f) * density
        val left = if (index % 5 == 0) 99f * density else 103f * density
        canvas.drawRect(left, y, 107f * density, y + density, linePaint)
    }

    val highlightCount = seasonProgressSnapshotHighlightCount(progressFraction)
    val pillLeft = 114f * density
    val pillWidth = 40f * density
    val pillHeight = 8f * density
    val pillGap = 12f * density
    val firstPillTop = -6f * density
    val pillCornerRadius = (pillHeight / 2f)
    val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(190, 255, 225, 0)
        maskFilter = BlurMaskFilter(6f * density, BlurMaskFilter.Blur.NORMAL)
    }

    // 15 pills 12 dp apart from 6 dp above the top; the last starts at 162 dp and runs past the
    // 164 dp edge, so the first and last pills are only partly visible.
    repeat(15) { index ->
        val top = firstPillTop + index * pillGap
        val centerY = top + pillHeight / 2f
        // Distance from the pill centre to the nearer edge, negative for the first pill whose
        // centre is 2 dp above the top. That pill clamps to fade 0.32, while pills at least 30 dp
        // from both edges get 1.0.
        val screenEdgeDistance = min(centerY, sizePx - centerY)
        // Pills near the top and bottom edges fade down to 32% opacity.
        val fade = (screenEdgeDistance / (30f * density)).coerceIn(0f, 1f) * 0.68f + 0.32f
        // Lighting fills from the bottom: only pills 1 to 13 can light, and pill i lights when i
        // is at least 14 minus the count. Example: count 7 lights 7 to 13, count 0 lights none,
        // count 13 lights 1 to 13.
        val isHighlighted = index in 1..13 && index >= 14 - highlightCount
        val rect = RectF(pillLeft, top, pillLeft + pillWidth, top + pillHeight)

        // A lit pill first gets a blurred copy underneath from the glow paint, then the solid pill
        // is drawn over it.
        if (isHighlighted) {
            canvas.drawRoundRect(rect, pillCornerRadius, pillCornerRadius, glowPaint)
        }

        canvas.drawRoundRect(
            rect,
            pillCornerRadius,
            pillCornerRadius,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // Lit pills take full alpha times fade, unlit ones alpha 77 times fade; a new
                // Paint is built for each pill.
                color = if (isHighlighted) {
                    Color.argb(
                        (255f * fade).roundToInt(),
                        255,
                        225,
                        0,
                    )
                } else {
                    Color.argb(
                        (77f * fade).roundToInt(),
                        255,
                        255,
                        255,
                    )
                }
            },
        )
    }
    return bitmap
}

/**
 * Replaces the top byte of an ARGB int with the alpha clamped to 0..255 and keeps the RGB bits.
 * Example: alpha 300 is stored as 255.
 */
private fun Int.withAlpha(alpha: Int): Int {
    return (this and 0x00FFFFFF) or ((alpha.coerceIn(0, 255)) shl 24)
}

/**
 * Converts a Long color with toWidgetColorInt, then replaces its alpha byte the same way.
 */
private fun Long.withAlpha(alpha: Int): Int {
    val base = toWidgetColorInt()
    val clamped = alpha.coerceIn(0, 255)
    return (base and 0x00FFFFFF) or (clamped shl 24)
}

/**
 * Live content shows the live label joined to the active session name with a middle dot, dropping
 * the name when it is null; otherwise only dateText.
 */
internal fun RaceWidgetContent.mediumSecondaryText(
    context: Context,
): String {
    return if (isLive) {
        listOfNotNull(
            context.getString(R.string.race_detail_live),
            activeSessionName,
        ).joinToString(" · ")
    } else {
        dateText
    }
}

/**
 * Draws only a white progress arc with round caps, no track, on a transparent square bitmap of
 * sizeDp; the stroke is at least 1 px wide.
 */
internal fun seasonProgressRingBitmap(
    context: Context,
    progressFraction: Float,
    sizeDp: Float,
    strokeDp: Float,
): Bitmap {
    val density = context.resources.displayMetrics.density
    val sizePx = (sizeDp * density).roundToInt().coerceAtLeast(1)
    val strokePx = (strokeDp * density).coerceAtLeast(1f)
    val bitmap = createBitmap(sizePx, sizePx)
    val canvas = Canvas(bitmap)

    // Insetting by half the stroke keeps the stroke, which straddles the arc path, inside the
    // bitmap.
    val inset = strokePx / 2f
    val arcRect = RectF(inset, inset, sizePx - inset, sizePx - inset)

    // Progress arc — the sweep is clamped to at least 0.1% so the round cap still draws a dot.
    val safeProgress = progressFraction.coerceIn(0.001f, 1f)
    val sweep = safeProgress * 360f
    val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = strokePx
        strokeCap = Paint.Cap.ROUND
    }
    // Starts at -90 degrees, the 12 o'clock point, and sweeps clockwise; a progress of 0.25 gives
    // a 90 degree sweep ending at 3 o'clock.
    canvas.drawArc(arcRect, -90f, sweep, false, progressPaint)

    return bitmap
}
