/*
 * Drives an extra-large home-screen widget that shows a favorite team's standing, its two-driver
 * battle, the constructor table and the team's latest news. onUpdate first pushes views built from
 * local caches straight away, then uses goAsync and a coroutine to re-render each widget with
 * freshly loaded data. The custom refresh broadcast goes through onReceive and does the fresh load
 * without the cached first pass. WidgetAlarmScheduler sets up the periodic refresh in onEnabled
 * and cancels it in onDisabled or when no instances remain. The top-level functions at the end
 * fetch the team news and thumbnails that both paths share.
 */
package com.daltavan.f1.feature.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.daltavan.f1.R
import com.daltavan.f1.data.remote.NewsFilterType
import com.daltavan.f1.data.repository.NewsRepository
import com.daltavan.f1.util.GridOneLocale
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class MyTeamExtraLargeWidgetProvider : AppWidgetProvider() {
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Rendering reads getAppWidgetOptions for each widget, so a resize re-runs the full update
        // to lay the widget out for its new size.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Every broadcast, the refresh action included, goes to the scheduler first. Anything
        // other than ACTION_REFRESH then falls through to the base class, which dispatches it to
        // onUpdate, onDeleted and the other callbacks.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context = context,
            intent = intent,
            providerClass = MyTeamExtraLargeWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
        )
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }

        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val component = ComponentName(appContext, MyTeamExtraLargeWidgetProvider::class.java)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(component)
        Log.d("GridOneWidget", "MyTeamExtraLarge refresh action ids=${appWidgetIds.joinToString()}")
        // An alarm that fires with no instances left cancels itself, so the repeating refresh
        // stops once the last widget is gone.
        if (appWidgetIds.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(
                context = appContext,
                providerClass = MyTeamExtraLargeWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
                requestCode = REFRESH_REQUEST_CODE,
            )
            return
        }
        // When this call reports true for these ids, nothing is loaded or rendered on this path.
        if (updateLockedWidgetsIfNeeded(appWidgetManager, appContext, appWidgetIds, myTeamExtraLargeWidgetItem())) return

        // goAsync keeps the broadcast alive after onReceive returns. The finish() in the finally
        // block releases it whether the loop completes or throws.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                val favoriteStore = WidgetFavoriteStore(appContext)
                appWidgetIds.forEach { appWidgetId ->
                    try {
                        val teamId = favoriteStore.loadTeamId(appWidgetId)
                        val favoriteData = loadFavoriteTeamLargeData(appContext, appWidgetId)
                        // Fresh data comes first, then the cached standing, then a default built
                        // from the stored team id, so standing is never null past this point.
                        val standing = favoriteData?.standing
                            ?: cachedFavoriteTeamStanding(appContext, appWidgetId)
                            ?: defaultConstructorStanding(teamId)
                        // A driver list with fewer than two entries counts as unusable. For
                        // example, a one-driver list falls back to defaults derived from the
                        // standing.
                        val drivers = favoriteData?.drivers?.takeIf { it.size >= 2 }
                            ?: defaultTeamBattleDrivers(standing)
                        val constructors = favoriteData?.standings?.takeIf { it.isNotEmpty() }
                            ?: listOf(standing)
                        // News is fetched for standing.teamId, which comes from whichever fallback
                        // supplied the standing, not directly from the stored id.
                        val teamNews = loadTeamNewsForWidget(appContext, standing.teamId)
                        val thumbnails = fetchNewsThumbnailsForWidget(appContext, teamNews)
                        val views = GridOneWidgetRemoteViews.renderMyTeamExtraLarge(
                            context = appContext,
                            team = standing,
                            drivers = drivers,
                            constructors = constructors,
                            newsItems = teamNews,
                            newsThumbnails = thumbnails,
                            options = appWidgetManager.getAppWidgetOptions(appWidgetId),
                        )
                        views.setOnClickPendingIntent(R.id.my_team_extra_large_root, widgetConfigPendingIntent(appContext, appWidgetId))
                        updateWidgetRespectingMembership(appWidgetManager, appContext, appWidgetId, myTeamExtraLargeWidgetItem()) { views }
                    } catch (throwable: Throwable) {
                        Log.e("GridOneWidget", "MyTeamExtraLarge refresh failed id=$appWidgetId", throwable)
                    }
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        Log.d("GridOneWidget", "MyTeamExtraLarge onUpdate ids=${appWidgetIds.joinToString()}")
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, myTeamExtraLargeWidgetItem())) return
        val favoriteStore = WidgetFavoriteStore(context)
        // Up to three items from the general news widget cache, or an empty list when that cache
        // has nothing. The same list is reused for every id in this first pass.
        val fallbackNewsItems = NewsWidgetContentCache.load(context)?.items?.take(3).orEmpty()

        // First pass renders cached data right away; the async pass below re-renders each widget
        // with freshly loaded team data, news and thumbnails.
        appWidgetIds.forEach { appWidgetId ->
            val fallbackStanding = cachedFavoriteTeamStanding(context, appWidgetId)
            // Cached drivers also need at least two entries to be used. Without a cached standing
            // this ends as an empty list.
            val fallbackDrivers = WidgetStandingsCache.loadTeamBattleDrivers(context, fallbackStanding?.teamId)
                .takeIf { it.size >= 2 }
                ?: fallbackStanding?.let(::defaultTeamBattleDrivers).orEmpty()
            // An empty constructor cache falls back to a one-row table holding the cached
            // standing, or to no rows at all.
            val cachedConstructors = WidgetStandingsCache.loadConstructorsList(context)
                .ifEmpty { listOfNotNull(fallbackStanding) }
            val views = GridOneWidgetRemoteViews.renderMyTeamExtraLarge(
                context = context,
                team = fallbackStanding,
                drivers = fallbackDrivers,
                constructors = cachedConstructors,
                newsItems = fallbackNewsItems,
                newsThumbnails = emptyMap(),
                options = appWidgetManager.getAppWidgetOptions(appWidgetId),
            )
            views.setOnClickPendingIntent(R.id.my_team_extra_large_root, widgetConfigPendingIntent(context, appWidgetId))
            // This first pass calls updateAppWidget directly rather than going through
            // updateWidgetRespectingMembership, so cached content shows while the async pass runs.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            // These maps are keyed by the stored team id, so widgets that share a favorite team
            // reuse one load. For example, three widgets on the same team make one feed call and
            // one set of thumbnail fetches.
            val standingByTeam = mutableMapOf<String?, FavoriteTeamLargeData?>()
            val newsByTeam = mutableMapOf<String?, List<NewsWidgetItem>>()
            val thumbnailsByTeam = mutableMapOf<String?, Map<String, Any?>>()
            try {
                appWidgetIds.forEach { appWidgetId ->
                    val teamId = favoriteStore.loadTeamId(appWidgetId)
                    val fallbackStanding = cachedFavoriteTeamStanding(context, appWidgetId)
                    val cachedDrivers = WidgetStandingsCache.loadTeamBattleDrivers(context, fallbackStanding?.teamId)
                    val cachedConstructors = WidgetStandingsCache.loadConstructorsList(context)
                    // getOrPut treats a key mapped to null as missing, so a load that failed or
                    // returned null is tried again for the next widget with the same team id. A
                    // successful result is reused even though it was loaded with the first
                    // widget's id.
                    val favoriteData = standingByTeam.getOrPut(teamId) {
                        try {
                            loadFavoriteTeamLargeData(context, appWidgetId)
                        } catch (throwable: Throwable) {
                            Log.e("GridOneWidget", "MyTeamExtraLarge load favorite team failed id=$appWidgetId", throwable)
                            null
                        }
                    }
                    // Unlike the refresh path, cached drivers and cached constructors sit between
                    // the fresh data and the defaults in these fallback chains.
                    val standing = favoriteData?.standing
                        ?: fallbackStanding
                        ?: defaultConstructorStanding(teamId)
                    val drivers = favoriteData?.drivers?.takeIf { it.size >= 2 }
                        ?: cachedDrivers.takeIf { it.size >= 2 }
                        ?: defaultTeamBattleDrivers(standing)
                    val constructors = favoriteData?.standings?.takeIf { it.isNotEmpty() }
                        ?: cachedConstructors.takeIf { it.isNotEmpty() }
                        ?: listOf(standing)
                    // The cache key is the stored team id, while the fetch uses standing.teamId.
                    // Both lists are non-null, so each team is fetched only once per pass.
                    val teamNews = newsByTeam.getOrPut(teamId) {
                        loadTeamNewsForWidget(context, standing.teamId)
                    }
                    val thumbnails = thumbnailsByTeam.getOrPut(teamId) {
                        fetchNewsThumbnailsForWidget(context, teamNews)
                    }
                    // Only rendering and pushing are inside this try. An exception thrown by the
                    // thumbnail fetch above leaves the whole loop, and the finally block still
                    // finishes the broadcast.
                    try {
                        val views = GridOneWidgetRemoteViews.renderMyTeamExtraLarge(
                            context = context,
                            team = standing,
                            drivers = drivers,
                            constructors = constructors,
                            newsItems = teamNews,
                            newsThumbnails = thumbnails,
                            options = appWidgetManager.getAppWidgetOptions(appWidgetId),
                        )
                        views.setOnClickPendingIntent(R.id.my_team_extra_large_root, widgetConfigPendingIntent(context, appWidgetId))
                        updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, myTeamExtraLargeWidgetItem()) { views }
                    } catch (throwable: Throwable) {
                        Log.e("GridOneWidget", "MyTeamExtraLarge update failed id=$appWidgetId", throwable)
                    }
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val favoriteStore = WidgetFavoriteStore(context)
        // Clears the stored configuration of each removed widget so a later widget that reuses an
        // id does not inherit it.
        appWidgetIds.forEach(favoriteStore::clearWidgetConfig)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // onEnabled runs when the first instance of this provider is added, so one refresh
        // schedule serves all of its widgets.
        WidgetAlarmScheduler.scheduleRefresh(
            context = context.applicationContext,
            providerClass = MyTeamExtraLargeWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler.cancelRefresh(
            context = context.applicationContext,
            providerClass = MyTeamExtraLargeWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    companion object {
        /**
         * This action marks the broadcasts that onReceive handles as refreshes. The request code
         * is the same in scheduleRefresh and in both cancelRefresh calls, so the alarm that is set
         * is the one that gets cancelled.
         */
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.MY_TEAM_EXTRA_LARGE_REFRESH"
        private const val REFRESH_REQUEST_CODE = 4255

        fun requestUpdate(context: Context) {
            // Delegates to the scheduler with this provider's class and refresh action.
            WidgetAlarmScheduler.requestUpdate(
                context = context,
                providerClass = MyTeamExtraLargeWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
            )
        }

        fun hasInstalledWidgets(context: Context): Boolean {
            // Delegates to the scheduler's check for placed instances of this provider.
            return WidgetAlarmScheduler.hasInstalledWidgets(
                context = context,
                providerClass = MyTeamExtraLargeWidgetProvider::class.java,
            )
        }
    }
}

/** The team's latest three articles from the news feed (tagged with its constructor id); empty when the feed fails. */
suspend fun loadTeamNewsForWidget(context: Context, teamId: String): List<NewsWidgetItem> = runCatching {
    // A new repository is created on each call. The locale comes from the current backend locale
    // key, and the feed is limited to three items tagged with the constructor filter.
    NewsRepository().loadFeed(
        locale = GridOneLocale.currentBackendLocaleKey(context),
        pageSize = 3,
        tag = teamId,
        tagType = NewsFilterType.Constructor.rawValue,
    ).items.map { NewsWidgetItem(it.id, it.title, it.sourceName, it.imageUrl) }
}.getOrDefault(emptyList())

/** Rounded thumbnails of those articles, keyed by image URL (null where a fetch fails). */
suspend fun fetchNewsThumbnailsForWidget(context: Context, items: List<NewsWidgetItem>): Map<String, Any?> = coroutineScope {
    // URLs are de-duplicated so a shared image is fetched once, and articles without an image get
    // no entry. Fetches run concurrently, and coroutineScope returns only after all of them
    // complete.
    items.mapNotNull { it.imageUrl }.distinct()
        .map { url -> async { url to NewsWidgetRenderer.fetchRoundedThumbnailBitmap(context, url) } }
        .awaitAll().toMap()
}
