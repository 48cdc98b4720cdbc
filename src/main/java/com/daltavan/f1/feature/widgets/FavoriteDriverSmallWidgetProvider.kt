/*
 * Keeps the small favorite-driver home-screen widgets showing a driver standing. onUpdate first
 * paints each widget from its cached standing, then uses goAsync and widgetUpdateScope to load
 * fresh standings and repaint. The custom refresh broadcast reaches refreshFavoriteDriverSmall,
 * which does the same load and render and then arms the next alarm. onEnabled, onDisabled and an
 * empty widget list start or stop that alarm.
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

class FavoriteDriverSmallWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d("GridOneWidget", "FavoriteDriverSmall onUpdate ids=${appWidgetIds.joinToString()}")
        // A true result from updateLockedWidgetsIfNeeded ends the update here, before any cached
        // paint or load.
        val locked = driverSmallWidgetItem()
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, locked)) return

        val preferences = WidgetFavoriteStore(context)
        // This synchronous pass shows the cached standing at once, so widgets are not blank while
        // the async load runs.
        appWidgetIds.forEach { appWidgetId ->
            val cachedDriverStanding = cachedFavoriteDriverStanding(context, appWidgetId)
            updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, locked) {
                GridOneWidgetRemoteViews.renderFavoriteDriverSmall(context, cachedDriverStanding)
            }
        }

        // goAsync keeps the broadcast alive after onUpdate returns; the finally block calls finish
        // on every path, including an exception, so the pending result is always closed.
        val result = goAsync()
        widgetUpdateScope.launch {
            try {
                // Widgets showing the same driver share a single load.
                val standingsByDriver = mutableMapOf<String?, DriverStanding?>()
                appWidgetIds.forEach { appWidgetId ->
                    val driverId = preferences.loadDriverId(appWidgetId)
                    val cachedDriverStanding = cachedFavoriteDriverStanding(context, appWidgetId)
                    val driverStanding = standingsByDriver.getOrPut(driverId) {
                        runCatching { loadFavoriteDriverStanding(context, appWidgetId) }
                            .onFailure { error ->
                                Log.e("GridOneWidget", "FavoriteDriverSmall load favorite driver failed id=$appWidgetId", error)
                            }
                            .getOrNull()
                    }
                    // WidgetStandingsCache is written only from widgets where isWidgetConfigured
                    // is false; configured widgets render the fresh standing without saving it.
                    driverStanding?.let { standing ->
                        if (!preferences.isWidgetConfigured(appWidgetId)) {
                            WidgetStandingsCache.saveDriverStanding(context, standing)
                        }
                    }
                    // A failed or null load falls back to this widget's own cached standing, which
                    // may also be null.
                    val renderDriverStanding = driverStanding ?: cachedDriverStanding
                    // Each render is caught on its own, so one failing widget does not stop the
                    // loop for the rest.
                    runCatching {
                        updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, locked) {
                            GridOneWidgetRemoteViews.renderFavoriteDriverSmall(context, renderDriverStanding)
                        }
                    }.onFailure { error ->
                        Log.e("GridOneWidget", "FavoriteDriverSmall update failed id=$appWidgetId", error)
                    }
                }
            } finally {
                result.finish()
            }
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize or other options change reruns the whole onUpdate for just this widget.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Every intent goes to the scheduler first, whatever its action. Only ACTION_REFRESH is
        // handled here; the base class dispatches all others to onUpdate, onDeleted and the rest.
        WidgetAlarmScheduler.handleSystemBroadcast(context, intent, FavoriteDriverSmallWidgetProvider::class.java, ACTION_REFRESH)
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }

        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val component = ComponentName(appContext, FavoriteDriverSmallWidgetProvider::class.java)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(component)
        Log.d("GridOneWidget", "FavoriteDriverSmall refresh action ids=${appWidgetIds.joinToString()}")
        // With no widgets placed, the alarm is cancelled and not rearmed, which ends the refresh
        // cycle.
        if (appWidgetIds.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(appContext, FavoriteDriverSmallWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
            return
        }

        val locked = driverSmallWidgetItem()
        if (updateLockedWidgetsIfNeeded(appWidgetManager, appContext, appWidgetIds, locked)) return

        // Unlike onUpdate, this path has no cached first paint; widgets keep their current views
        // until the async pass redraws them.
        val result = goAsync()
        widgetUpdateScope.launch {
            refreshFavoriteDriverSmall(appContext, appWidgetIds, result, appWidgetManager, locked)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val preferences = WidgetFavoriteStore(context)
        // Drops each removed widget's stored configuration, so no driver choice stays stored for
        // that id.
        appWidgetIds.forEach { appWidgetId -> preferences.clearWidgetConfig(appWidgetId) }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // Runs when the first instance is placed, so the alarm starts then; onDisabled cancels it
        // when the last one is removed.
        WidgetAlarmScheduler.scheduleRefresh(context.applicationContext, FavoriteDriverSmallWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler.cancelRefresh(context.applicationContext, FavoriteDriverSmallWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
    }

    /** The refresh action's pass: the same load and render as onUpdate, then the next alarm. */
    private suspend fun refreshFavoriteDriverSmall(
        context: Context,
        appWidgetIds: IntArray,
        result: PendingResult,
        appWidgetManager: AppWidgetManager,
        item: WidgetPreviewItem,
    ) {
        val preferences = WidgetFavoriteStore(context)
        try {
            val standingsByDriver = mutableMapOf<String?, DriverStanding?>()
            appWidgetIds.forEach { appWidgetId ->
                val cachedDriverStanding = cachedFavoriteDriverStanding(context, appWidgetId)
                // As in onUpdate, failed loads are not kept, so that driver is loaded again.
                val driverStanding = standingsByDriver.getOrPut(preferences.loadDriverId(appWidgetId)) {
                    runCatching { loadFavoriteDriverStanding(context, appWidgetId) }
                        .onFailure { error ->
                            Log.e("GridOneWidget", "FavoriteDriverSmall load favorite driver failed id=$appWidgetId", error)
                        }
                        .getOrNull()
                }
                driverStanding?.let { standing ->
                    if (!preferences.isWidgetConfigured(appWidgetId)) {
                        WidgetStandingsCache.saveDriverStanding(context, standing)
                    }
                }
                runCatching {
                    updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, item) {
                        GridOneWidgetRemoteViews.renderFavoriteDriverSmall(context, driverStanding ?: cachedDriverStanding)
                    }
                }.onFailure { error ->
                    Log.e("GridOneWidget", "FavoriteDriverSmall refresh failed id=$appWidgetId", error)
                }
            }
        } finally {
            // An exact alarm fires once, so each refresh arms the next one.
            WidgetAlarmScheduler.scheduleRefresh(context, FavoriteDriverSmallWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
            result.finish()
        }
    }

    companion object {
        /**
         * onReceive compares incoming actions to this string to choose the refresh path.
         */
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.FAVORITE_DRIVER_SMALL_REFRESH"
        /**
         * Scheduling and cancelling pass the same request code, so the cancel matches the armed
         * alarm.
         */
        private const val REFRESH_REQUEST_CODE = 4208

        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(context, FavoriteDriverSmallWidgetProvider::class.java, ACTION_REFRESH)
        }

        fun hasInstalledWidgets(context: Context): Boolean {
            return WidgetAlarmScheduler.hasInstalledWidgets(context, FavoriteDriverSmallWidgetProvider::class.java)
        }
    }
}
