/*
 * Keeps the large favorite-driver snapshot widgets current, drawing each widget at once from
 * cached standings and then reloading the favorite driver and the full list in a coroutine.
 * onUpdate, widget option changes and the refresh action all lead to this render. The refresh
 * action is handed to refreshFavoriteDriverSnapshotLarge, which shares the load and render steps
 * and then sets the next alarm. The first placed widget schedules the alarm and removing the last
 * one cancels it, always with the same action and request code. Each widget's stored configuration
 * is cleared when that widget is deleted.
 */
package com.daltavan.f1.feature.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import kotlinx.coroutines.launch

/**
 * App widget provider for the large favorite-driver snapshot.
 */
class FavoriteDriverSnapshotLargeWidgetProvider : AppWidgetProvider() {

    /**
     * Draws in two passes: a synchronous render from cache, so the widget shows data at once, then
     * an async reload that overwrites it with fresh data.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        Log.d("GridOneWidget", "FavoriteDriverSnapshotLarge onUpdate ids=${appWidgetIds.joinToString()}")
        val item = driverSnapshotLargeWidgetItem()
        // When this reports true, the call ends here, with no cached render and no reload.
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, item)) return

        val widgetFavoriteStore = WidgetFavoriteStore(context)
        // Read once before the loop and reused as the fallback list in the coroutine if a load
        // yields no standings.
        val allStandings = WidgetStandingsCache.loadDriversList(context)
        for (appWidgetId in appWidgetIds) {
            appWidgetManager.updateAppWidget(
                appWidgetId,
                GridOneWidgetRemoteViews.renderFavoriteDriverSnapshotLarge(
                    context,
                    cachedFavoriteDriverStanding(context, appWidgetId),
                    allStandings,
                ),
            )
        }

        // goAsync keeps the broadcast alive while the coroutine runs, and finish must be called
        // exactly once, which the finally block ensures.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            // Each favorite driver is loaded once per refresh and shared by widgets with the same driver id.
            val loadedByDriverId = LinkedHashMap<String?, DriverWithStandings?>()
            try {
                for (appWidgetId in appWidgetIds) {
                    val driverIdForWidget = widgetFavoriteStore.loadDriverId(appWidgetId)
                    var standingForWidget = cachedFavoriteDriverStanding(context, appWidgetId)
                    // A null driver id is a valid key, so all widgets without a stored id share
                    // one load. getOrPut treats a stored null as absent, so a failed load is
                    // retried for the next widget with the same id.
                    val loaded = loadedByDriverId.getOrPut(driverIdForWidget) {
                        runCatching { loadFavoriteDriverWithStandings(context, appWidgetId) }
                            .onFailure {
                                Log.e(
                                    "GridOneWidget",
                                    "FavoriteDriverSnapshotLarge load favorite driver failed id=$appWidgetId",
                                    it,
                                )
                            }
                            .getOrNull()
                    }
                    // The loaded driver goes into the shared driver-standing cache only for
                    // widgets that are not marked configured.
                    if (loaded?.driver != null && !widgetFavoriteStore.isWidgetConfigured(appWidgetId)) {
                        WidgetStandingsCache.saveDriverStanding(context, loaded.driver)
                    }
                    // A fresh standings list replaces the cached list, so the next synchronous
                    // render starts from it.
                    loaded?.standings?.let { WidgetStandingsCache.saveDriversList(context, it) }
                    // If no driver loaded, the widget keeps its cached standing, so a failed fetch
                    // never blanks it.
                    loaded?.driver?.let { standingForWidget = it }
                    val list = loaded?.standings ?: allStandings
                    // Failures are caught per widget, so one bad render does not stop updates for
                    // the remaining ids.
                    runCatching {
                        updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, item) {
                            GridOneWidgetRemoteViews.renderFavoriteDriverSnapshotLarge(
                                context,
                                standingForWidget,
                                list,
                            )
                        }
                    }.onFailure {
                        Log.e("GridOneWidget", "FavoriteDriverSnapshotLarge update failed id=$appWidgetId", it)
                    }
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize runs the full two-pass update for that single id, including a network reload.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Runs for every broadcast before the action check, so system broadcasts reach the alarm
        // scheduler whatever the action.
        WidgetAlarmScheduler.handleSystemBroadcast(context, intent, FavoriteDriverSnapshotLargeWidgetProvider::class.java, ACTION_REFRESH)
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }
        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(appContext, FavoriteDriverSnapshotLargeWidgetProvider::class.java),
        )
        Log.d("GridOneWidget", "FavoriteDriverSnapshotLarge refresh action ids=${appWidgetIds.joinToString()}")
        // A refresh that finds no placed widgets cancels its own alarm instead of rescheduling.
        if (appWidgetIds.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(appContext, FavoriteDriverSnapshotLargeWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
            return
        }
        if (updateLockedWidgetsIfNeeded(appWidgetManager, appContext, appWidgetIds, driverSnapshotLargeWidgetItem())) return
        // The pending result is handed off to the refresh function rather than finished here.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            refreshFavoriteDriverSnapshotLarge(
                context = appContext,
                appWidgetIds = appWidgetIds,
                pendingResult = pendingResult,
                appWidgetManager = appWidgetManager,
            )
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val store = WidgetFavoriteStore(context)
        for (appWidgetId in appWidgetIds) {
            // Drops each removed widget's stored configuration so its id leaves no stale favorite
            // behind.
            store.clearWidgetConfig(appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // The 30-minute interval is passed for both timing arguments.
        WidgetAlarmScheduler.scheduleRefresh(
            context.applicationContext,
            FavoriteDriverSnapshotLargeWidgetProvider::class.java,
            ACTION_REFRESH,
            REFRESH_REQUEST_CODE,
            REFRESH_INTERVAL_MILLIS,
            REFRESH_INTERVAL_MILLIS,
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler.cancelRefresh(
            context.applicationContext,
            FavoriteDriverSnapshotLargeWidgetProvider::class.java,
            ACTION_REFRESH,
            REFRESH_REQUEST_CODE,
        )
    }

    companion object {
        internal const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.FAVORITE_DRIVER_SNAPSHOT_LARGE_REFRESH"
        /**
         * 1,800,000 ms is 30 minutes, since 1,800,000 / 1,000 / 60 = 30.
         */
        internal const val REFRESH_INTERVAL_MILLIS = 1_800_000L
        /**
         * Scheduling and cancelling pass this same code with ACTION_REFRESH, so a cancel matches
         * the alarm that was set.
         */
        internal const val REFRESH_REQUEST_CODE = 4_221

        /**
         * Requests an update through the scheduler using this provider's class and refresh action.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(context, FavoriteDriverSnapshotLargeWidgetProvider::class.java, ACTION_REFRESH)
        }

        /**
         * Reports whether the scheduler finds placed widgets for this provider class.
         */
        fun hasInstalledWidgets(context: Context): Boolean =
            WidgetAlarmScheduler.hasInstalledWidgets(context, FavoriteDriverSnapshotLargeWidgetProvider::class.java)
    }
}

/**
 * The alarm pass of [FavoriteDriverSnapshotLargeWidgetProvider]: the same load and render as its onUpdate coroutine, then the next
 * alarm (an exact alarm fires once).
 */
internal suspend fun refreshFavoriteDriverSnapshotLarge(
    context: Context,
    appWidgetIds: IntArray,
    pendingResult: BroadcastReceiver.PendingResult,
    appWidgetManager: AppWidgetManager,
) = refreshFavoriteDriverWithStandingsWidgets(
    context, appWidgetIds, pendingResult, appWidgetManager, driverSnapshotLargeWidgetItem(), "FavoriteDriverSnapshotLarge",
    rearm = { WidgetAlarmScheduler.scheduleRefresh(context, FavoriteDriverSnapshotLargeWidgetProvider::class.java, FavoriteDriverSnapshotLargeWidgetProvider.ACTION_REFRESH, FavoriteDriverSnapshotLargeWidgetProvider.REFRESH_REQUEST_CODE, FavoriteDriverSnapshotLargeWidgetProvider.REFRESH_INTERVAL_MILLIS, FavoriteDriverSnapshotLargeWidgetProvider.REFRESH_INTERVAL_MILLIS) },
) { appWidgetId, standing, standings ->
    GridOneWidgetRemoteViews.renderFavoriteDriverSnapshotLarge(context, standing, standings)
}
