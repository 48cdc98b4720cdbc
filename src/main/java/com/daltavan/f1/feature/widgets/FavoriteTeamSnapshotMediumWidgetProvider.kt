/*
 * Shows a favorite team's standing and its drivers in a home-screen widget, first drawn from
 * cached data and then redrawn with freshly loaded data. Both onUpdate and the ACTION_REFRESH
 * branch of onReceive check the lock helper, then run a coroutine on widgetUpdateScope that loads
 * data per widget and falls back to the cache when loading fails. goAsync keeps each broadcast
 * open until that coroutine calls finish. A repeating alarm is scheduled when the first instance
 * is enabled, and cancelled when the last one is removed or when a refresh finds no instances.
 */
package com.daltavan.f1.feature.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import kotlinx.coroutines.launch

class FavoriteTeamSnapshotMediumWidgetProvider : AppWidgetProvider() {
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Runs the full update path so a resized widget is redrawn straight away.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Every incoming intent goes to the alarm helper first, before it is filtered by action.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context = context,
            intent = intent,
            providerClass = FavoriteTeamSnapshotMediumWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
        )
        // Other actions go to AppWidgetProvider's own dispatch, which routes standard widget
        // broadcasts to onUpdate, onDeleted, onEnabled and onDisabled.
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }
        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        // The ids are looked up from the manager for this provider instead of being read from the
        // intent.
        val appWidgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(appContext, FavoriteTeamSnapshotMediumWidgetProvider::class.java),
        )
        Log.d("GridOneWidget", "FavoriteTeamSnapshotMedium refresh action ids=${appWidgetIds.joinToString()}")
        // If a refresh fires with no widgets placed, the alarm cancels itself so it stops firing.
        if (appWidgetIds.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(
                context = appContext,
                providerClass = FavoriteTeamSnapshotMediumWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
                requestCode = REFRESH_REQUEST_CODE,
            )
            return
        }
        val item = teamSnapshotMediumWidgetItem()
        // When this returns true, the widgets count as handled and no data is loaded.
        if (updateLockedWidgetsIfNeeded(appWidgetManager, appContext, appWidgetIds, item)) return
        // goAsync lets the broadcast outlive onReceive, and the finally block must call finish or
        // the broadcast stays pending.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                val store = WidgetFavoriteStore(appContext)
                // Keyed by stored team id, so widgets that share a team share one load. For
                // example, ids 5 and 7 with the same team trigger a single load, made with id 5. A
                // failed load stores null, so later widgets with that team do not retry and use
                // their own cache.
                val teamBattleCache = mutableMapOf<String?, FavoriteTeamBattleData?>()
                appWidgetIds.forEach { appWidgetId ->
                    val teamId = store.loadTeamId(appWidgetId)
                    // The cached standing's teamId selects the cached drivers, so the fallback
                    // drivers follow the cached team, not the id in the store.
                    val cachedStanding = cachedFavoriteTeamStanding(appContext, appWidgetId)
                    val cachedDrivers = WidgetStandingsCache.loadTeamBattleDrivers(appContext, cachedStanding?.teamId)
                    val freshBattleData = teamBattleCache.getOrPut(teamId) {
                        runCatching {
                            loadFavoriteTeamBattleData(appContext, appWidgetId)
                        }.getOrElse { error ->
                            Log.e("GridOneWidget", "FavoriteTeamSnapshotMedium load favorite team failed id=$appWidgetId", error)
                            null
                        }
                    }
                    // Each field falls back on its own, so fresh data with null drivers still
                    // takes the cached drivers.
                    val standing = freshBattleData?.standing ?: cachedStanding
                    val drivers = freshBattleData?.drivers ?: cachedDrivers
                    // Each widget is rendered inside its own runCatching, so one failure does not
                    // stop the rest of the loop.
                    runCatching {
                        updateWidgetRespectingMembership(appWidgetManager, appContext, appWidgetId, item) {
                            GridOneWidgetRemoteViews.renderFavoriteTeamSnapshotMedium(appContext, standing, drivers)
                        }
                    }.onFailure { error ->
                        Log.e("GridOneWidget", "FavoriteTeamSnapshotMedium update failed id=$appWidgetId", error)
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
        Log.d("GridOneWidget", "FavoriteTeamSnapshotMedium onUpdate ids=${appWidgetIds.joinToString()}")
        val item = teamSnapshotMediumWidgetItem()
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, item)) return
        val store = WidgetFavoriteStore(context)
        // Draws from the cache synchronously first, so each widget shows content before the
        // background load finishes.
        appWidgetIds.forEach { appWidgetId ->
            val cachedStanding = cachedFavoriteTeamStanding(context, appWidgetId)
            val cachedDrivers = WidgetStandingsCache.loadTeamBattleDrivers(context, cachedStanding?.teamId)
            appWidgetManager.updateAppWidget(
                appWidgetId,
                GridOneWidgetRemoteViews.renderFavoriteTeamSnapshotMedium(context, cachedStanding, cachedDrivers),
            )
        }
        // From here on, the work follows the same load-and-fallback steps as the refresh branch in
        // onReceive.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                val teamBattleCache = mutableMapOf<String?, FavoriteTeamBattleData?>()
                appWidgetIds.forEach { appWidgetId ->
                    val teamId = store.loadTeamId(appWidgetId)
                    // The cache is read again inside the coroutine instead of reusing the values
                    // from the synchronous pass.
                    val cachedStanding = cachedFavoriteTeamStanding(context, appWidgetId)
                    val cachedDrivers = WidgetStandingsCache.loadTeamBattleDrivers(context, cachedStanding?.teamId)
                    val freshBattleData = teamBattleCache.getOrPut(teamId) {
                        runCatching {
                            loadFavoriteTeamBattleData(context, appWidgetId)
                        }.getOrElse { error ->
                            Log.e("GridOneWidget", "FavoriteTeamSnapshotMedium load favorite team failed id=$appWidgetId", error)
                            null
                        }
                    }
                    val standing = freshBattleData?.standing ?: cachedStanding
                    val drivers = freshBattleData?.drivers ?: cachedDrivers
                    runCatching {
                        updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, item) {
                            GridOneWidgetRemoteViews.renderFavoriteTeamSnapshotMedium(context, standing, drivers)
                        }
                    }.onFailure { error ->
                        Log.e("GridOneWidget", "FavoriteTeamSnapshotMedium update failed id=$appWidgetId", error)
                    }
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val store = WidgetFavoriteStore(context)
        // Clears each removed widget's stored config, so no entries are kept for deleted ids.
        appWidgetIds.forEach(store::clearWidgetConfig)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val appContext = context.applicationContext
        // The first delay and the repeat interval are both 1,800,000 ms, which is 30 minutes.
        WidgetAlarmScheduler.scheduleRefresh(
            appContext,
            FavoriteTeamSnapshotMediumWidgetProvider::class.java,
            ACTION_REFRESH,
            REFRESH_REQUEST_CODE,
            REFRESH_INTERVAL_MILLIS,
            REFRESH_INTERVAL_MILLIS,
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        val appContext = context.applicationContext
        // Runs when the last instance is removed. It uses the same action and request code as
        // scheduleRefresh so that it targets the same alarm.
        WidgetAlarmScheduler.cancelRefresh(
            context = appContext,
            providerClass = FavoriteTeamSnapshotMediumWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    companion object {
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.FAVORITE_TEAM_SNAPSHOT_MEDIUM_REFRESH"
        /**
         * Shared by scheduleRefresh and cancelRefresh, so both calls refer to the same alarm.
         */
        private const val REFRESH_REQUEST_CODE = 4221
        private const val REFRESH_INTERVAL_MILLIS = 1_800_000L

        /**
         * Lets other code trigger a redraw through the alarm helper, using this provider's refresh
         * action.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(
                context = context,
                providerClass = FavoriteTeamSnapshotMediumWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
            )
        }

        /**
         * The check is handed to the alarm helper, using this provider's class.
         */
        fun hasInstalledWidgets(context: Context): Boolean =
            WidgetAlarmScheduler.hasInstalledWidgets(context, FavoriteTeamSnapshotMediumWidgetProvider::class.java)
    }
}
