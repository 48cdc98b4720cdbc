/*
 * Shows a favorite driver's standing in a medium home-screen widget, one driver per widget
 * instance. A periodic refresh is scheduled through WidgetAlarmScheduler when the first instance
 * is enabled and cancelled when the last is disabled or none remain. Both onUpdate and the refresh
 * broadcast call updateLockedWidgetsIfNeeded first and stop if it returns true. Otherwise they
 * load standings on widgetUpdateScope under goAsync and redraw each id through
 * updateWidgetRespectingMembership, falling back to cachedFavoriteDriverStanding when no fresh
 * standing is available.
 */
package com.daltavan.f1.feature.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.daltavan.f1.data.repository.DriverStanding

import kotlinx.coroutines.launch

class FavoriteDriverStatsMediumWidgetProvider : AppWidgetProvider() {
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val appContext = context.applicationContext
        WidgetAlarmScheduler.scheduleRefresh(appContext, FavoriteDriverStatsMediumWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        val appContext = context.applicationContext
        WidgetAlarmScheduler.cancelRefresh(appContext, FavoriteDriverStatsMediumWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize redraws only this id through the full onUpdate path, so the layout is rendered
        // again with the new options.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }
    override fun onReceive(context: Context, intent: Intent) {
        // Every broadcast goes to the scheduler before the action check. Actions other than the
        // refresh then fall through to the base class, which dispatches them to onUpdate,
        // onDeleted and the other callbacks.
        WidgetAlarmScheduler.handleSystemBroadcast(context, intent, FavoriteDriverStatsMediumWidgetProvider::class.java, ACTION_REFRESH)
        if (intent.action != ACTION_REFRESH) { super.onReceive(context, intent); return }
        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(appContext, FavoriteDriverStatsMediumWidgetProvider::class.java))
        Log.d("GridOneWidget", "FavoriteDriverStatsMedium refresh action ids=${appWidgetIds.joinToString()}")
        // With no instances left, the alarm is cancelled so refreshes stop firing for a widget
        // that no longer exists.
        if (appWidgetIds.isEmpty()) { WidgetAlarmScheduler.cancelRefresh(appContext, FavoriteDriverStatsMediumWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE); return }
        if (updateLockedWidgetsIfNeeded(appWidgetManager, appContext, appWidgetIds, driverStatsMediumWidgetItem())) return
        // goAsync keeps the broadcast alive while the coroutine runs. finish sits in finally so
        // the result is released even when something throws.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                val item = driverStatsMediumWidgetItem()
                appWidgetIds.forEach { id ->
                    val standing = runCatching { loadFavoriteDriverStanding(appContext, id) }
                        .getOrElse {
                            // A failed load falls back to the cached standing for this id, which
                            // can itself be null; the render step is given that null.
                            Log.e("GridOneWidget", "FavoriteDriverStatsMedium refresh load favorite driver failed id=$id", it)
                            cachedFavoriteDriverStanding(appContext, id)
                        }
                    Log.d("GridOneWidget", "FavoriteDriverStatsMedium refresh loaded id=$id driver=${standing?.driverId} name=${standing?.driverName}")
                    // Each id's render is wrapped separately, so one failing widget is logged and
                    // the loop goes on to the rest.
                    runCatching {
                        updateWidgetRespectingMembership(appWidgetManager, appContext, id, item) {
                            GridOneWidgetRemoteViews.renderFavoriteDriverStatsMedium(appContext, standing, options = appWidgetManager.getAppWidgetOptions(id))
                        }
                    }.onSuccess { Log.d("GridOneWidget", "FavoriteDriverStatsMedium data update requested id=$id") }.onFailure { Log.e("GridOneWidget", "FavoriteDriverStatsMedium data update failed id=$id", it) }
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d("GridOneWidget", "FavoriteDriverStatsMedium onUpdate ids=${appWidgetIds.joinToString()}")
        val item = driverStatsMediumWidgetItem()
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, item)) return
        val favoriteStore = WidgetFavoriteStore(context)
        appWidgetIds.forEach { id ->
            val cachedDriver = cachedFavoriteDriverStanding(context, id)
            val options = appWidgetManager.getAppWidgetOptions(id)
            // A synchronous first pass draws every widget from cache, so something is shown before
            // the async load finishes.
            runCatching {
                appWidgetManager.updateAppWidget(id, GridOneWidgetRemoteViews.renderFavoriteDriverStatsMedium(context, cachedDriver, options = options))
            }.onFailure { Log.e("GridOneWidget", "FavoriteDriverStatsMedium placeholder update failed id=$id", it) }
        }
        // The async pass below repeats the render with fresh data, and it overwrites the
        // placeholder drawn above.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                val item = driverStatsMediumWidgetItem()
                // Widgets showing the same driver share one load
                val sharedDrivers = mutableMapOf<String?, DriverStanding?>()

                appWidgetIds.forEach { appWidgetId ->
                    val driverId = favoriteStore.loadDriverId(appWidgetId)
                    val cachedDriver = cachedFavoriteDriverStanding(context, appWidgetId)
                    // The key is the stored driver id, which may be null. getOrPut treats a stored
                    // null as absent, so a failed or empty load is tried again for the next widget
                    // with the same key.
                    val standing = sharedDrivers.getOrPut(driverId) {
                        runCatching { loadFavoriteDriverStanding(context, appWidgetId) }
                            .onFailure { Log.e("GridOneWidget", "FavoriteDriverStatsMedium load favorite driver failed id=$appWidgetId", it) }
                            .getOrNull()
                    }
                    Log.d("GridOneWidget", "FavoriteDriverStatsMedium loaded id=$appWidgetId driver=${standing?.driverId ?: "null"} name=${standing?.driverName ?: "null"}")
                    // Only widgets without a saved configuration write the fresh standing into
                    // WidgetStandingsCache.
                    if (standing != null && !favoriteStore.isWidgetConfigured(appWidgetId)) {
                        WidgetStandingsCache.saveDriverStanding(context, standing)
                    }
                    // The fresh standing wins; the cached value read before the load is used only
                    // when the load gave null.
                    val widgetStanding = standing ?: cachedDriver
                    runCatching {
                        updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, item) {
                            GridOneWidgetRemoteViews.renderFavoriteDriverStatsMedium(context, widgetStanding, options = appWidgetManager.getAppWidgetOptions(appWidgetId))
                        }
                    }.onSuccess { Log.d("GridOneWidget", "FavoriteDriverStatsMedium data update requested id=$appWidgetId") }.onFailure { Log.e("GridOneWidget", "FavoriteDriverStatsMedium data update failed id=$appWidgetId", it) }
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    /**
     * Each removed id's stored favorite configuration is cleared, so a reused id does not pick up
     * an old driver.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) { super.onDeleted(context, appWidgetIds); val favoriteStore = WidgetFavoriteStore(context); appWidgetIds.forEach { favoriteStore.clearWidgetConfig(it) } }

    companion object {
        /**
         * The same request code and action are passed to scheduleRefresh and cancelRefresh, so
         * both calls refer to one refresh.
         */
        private const val REFRESH_REQUEST_CODE = 4206
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.FAVORITE_DRIVER_STATS_MEDIUM_REFRESH"
        /**
         * Lets code outside the widget ask for a redraw through the scheduler, using this
         * provider's refresh action.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(context, FavoriteDriverStatsMediumWidgetProvider::class.java, ACTION_REFRESH)
        }

        fun hasInstalledWidgets(context: Context): Boolean {
            return WidgetAlarmScheduler.hasInstalledWidgets(context, FavoriteDriverStatsMediumWidgetProvider::class.java)
        }

    }
}
