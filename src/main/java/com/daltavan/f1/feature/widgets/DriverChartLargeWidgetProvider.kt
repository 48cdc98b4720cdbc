/*
 * Keeps the large driver-chart home-screen widgets drawn and refreshed. Each update first paints
 * every widget at once from cached standings and round data. It then continues in a coroutine
 * under goAsync to load fresh data, write it back to the cache and repaint. Refreshes come through
 * a private broadcast action: the first widget added arms an alarm through WidgetAlarmScheduler,
 * each refresh pass arms the next one, and removing the last widget or finding none cancels it.
 * Per-widget driver choices live in WidgetFavoriteStore and are cleared when a widget is deleted.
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

class DriverChartLargeWidgetProvider : AppWidgetProvider() {

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Resizing changes the options passed to the renderer, so the one resized widget is
        // redrawn through the full update path: cached paint, then fresh load.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Every incoming broadcast, whatever its action, is handed to the scheduler before this
        // provider inspects the action.
        WidgetAlarmScheduler.handleSystemBroadcast(context, intent, DriverChartLargeWidgetProvider::class.java, ACTION_REFRESH)
        if (intent.action != ACTION_REFRESH) {
            // Any other action goes to the base class, which dispatches the standard widget
            // callbacks such as onUpdate and onDeleted.
            super.onReceive(context, intent)
            return
        }

        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val widgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(appContext, DriverChartLargeWidgetProvider::class.java)
        )
        Log.d("GridOneWidget", "DriverChartLarge refresh action ids=${widgetIds.joinToString()}")
        // With no widgets installed, the alarm is cancelled and the refresh pass, the step that
        // would re-arm it, is skipped.
        if (widgetIds.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(
                appContext,
                DriverChartLargeWidgetProvider::class.java,
                ACTION_REFRESH,
                REFRESH_REQUEST_CODE
            )
            return
        }

        // When the lock helper handles the widgets, the refresh stops here, so no load runs and
        // this pass does not re-arm the alarm.
        if (updateLockedWidgetsIfNeeded(appWidgetManager, appContext, widgetIds, driverChartLargeWidgetItem())) return

        // goAsync keeps the broadcast alive after onReceive returns, and refreshDriverChartLarge
        // finishes the pending result in its finally block.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            refreshDriverChartLarge(appContext, widgetIds, pendingResult, appWidgetManager)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d("GridOneWidget", "DriverChartLarge onUpdate ids=${appWidgetIds.joinToString()}")
        val item = driverChartLargeWidgetItem()
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, item)) return
        val store = WidgetFavoriteStore(context)
        // This first pass reads only cached data, so each widget shows something straight away,
        // before the slower load below.
        appWidgetIds.forEach { appWidgetId ->
            val favorite = cachedFavoriteDriverStanding(context, appWidgetId)
            val cachedRounds = WidgetStandingsCache.loadDriverMediumRoundSources(context, favorite?.driverId)
            // Total rounds fall back in order: the chart's saved count if positive, then the
            // general season count if positive, then 23. For example, saved values 0 and 24 give
            // 24, and 0 and 0 give 23.
            val cachedTotalRounds = WidgetStandingsCache.loadDriverMediumTotalRounds(context)
                .takeIf { it > 0 }
                ?: WidgetStandingsCache.loadTotalRounds(context).takeIf { it > 0 }
                ?: 23
            val cachedStandings = WidgetStandingsCache.loadDriversList(context)
            updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, item) {
                GridOneWidgetRemoteViews.renderDriverChartLarge(
                    context,
                    favorite,
                    cachedRounds,
                    cachedTotalRounds,
                    cachedStandings,
                    appWidgetManager.getAppWidgetOptions(appWidgetId)
                )
            }
        }

        // The finally block finishes the pending result even when the load throws, so the
        // broadcast is always released.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                renderFromLoad(context, appWidgetManager, appWidgetIds, item, store)
            } finally {
                pendingResult.finish()
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val store = WidgetFavoriteStore(context)
        // Clearing each removed widget's saved config leaves no driver choice behind for an id
        // that is no longer shown.
        appWidgetIds.forEach(store::clearWidgetConfig)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val appContext = context.applicationContext
        // The platform calls onEnabled when the first widget of this kind is added, so the refresh
        // alarm starts then; onDisabled cancels it after the last one is removed.
        WidgetAlarmScheduler.scheduleRefresh(
            appContext,
            DriverChartLargeWidgetProvider::class.java,
            ACTION_REFRESH,
            REFRESH_REQUEST_CODE
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        val appContext = context.applicationContext
        WidgetAlarmScheduler.cancelRefresh(
            appContext,
            DriverChartLargeWidgetProvider::class.java,
            ACTION_REFRESH,
            REFRESH_REQUEST_CODE
        )
    }

    /** onUpdate's load and render, shared with the refresh action's pass. */
    private suspend fun renderFromLoad(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        item: WidgetPreviewItem,
        store: WidgetFavoriteStore,
    ) {
        // Fetched data is shared between widgets showing the same driver.
        val dataByDriver = mutableMapOf<String?, FavoriteDriverMediumData?>()
        appWidgetIds.forEach { appWidgetId ->
            val driverId = store.loadDriverId(appWidgetId)
            val cachedFavorite = cachedFavoriteDriverStanding(context, appWidgetId)
            // getOrPut also stores a failed load as null, so widgets showing the same driver share
            // one attempt per pass. That attempt uses the first such widget's id.
            val data = dataByDriver.getOrPut(driverId) {
                runCatching {
                    loadFavoriteDriverMediumData(context, appWidgetId)
                }.getOrNull()
            }
            // The fresh standing wins; the cached one keeps the widget filled when the load failed
            // or returned none.
            val favorite = data?.standing ?: cachedFavorite
            // Only widgets without a saved configuration write their standing back to the shared
            // cache.
            if (favorite != null && !store.isWidgetConfigured(appWidgetId)) {
                WidgetStandingsCache.saveDriverStanding(context, favorite)
            }
            // Round data is saved only when the load returned a non-empty list, so an empty result
            // leaves earlier saved rounds untouched.
            if (data != null && favorite != null && !data.roundSources.isNullOrEmpty()) {
                WidgetStandingsCache.saveDriverMediumData(context, favorite, data.roundSources, data.totalRounds)
            }
            val latestRounds = data?.roundSources
                ?: WidgetStandingsCache.loadDriverMediumRoundSources(context, favorite?.driverId)
            val cachedTotalRounds = WidgetStandingsCache.loadDriverMediumTotalRounds(context).takeIf { it > 0 }
                ?: WidgetStandingsCache.loadTotalRounds(context).takeIf { it > 0 }
                ?: 23
            val latestTotalRounds = data?.totalRounds ?: cachedTotalRounds
            // An empty fetched standings list counts as missing and falls back to the cached list.
            val latestStandings = data?.standings?.takeIf { it.isNotEmpty() }
                ?: WidgetStandingsCache.loadDriversList(context)
            // Each widget's render is guarded on its own, so a failure is logged and the loop goes
            // on to the next id.
            try {
                updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, item) {
                    GridOneWidgetRemoteViews.renderDriverChartLarge(
                        context,
                        favorite,
                        latestRounds,
                        latestTotalRounds,
                        latestStandings,
                        appWidgetManager.getAppWidgetOptions(appWidgetId)
                    )
                }
            } catch (e: Throwable) {
                Log.e("GridOneWidget", "DriverChartLarge update failed id=$appWidgetId", e)
            }
        }
    }

    /** The refresh action's pass: the same load and render as onUpdate, then the next alarm. */
    private suspend fun refreshDriverChartLarge(
        context: Context,
        appWidgetIds: IntArray,
        pendingResult: PendingResult,
        appWidgetManager: AppWidgetManager,
    ) {
        val item = driverChartLargeWidgetItem()
        val store = WidgetFavoriteStore(context)
        try {
            // The same load and render as onUpdate's second pass, run here for every installed id.
            renderFromLoad(context, appWidgetManager, appWidgetIds, item, store)
        } finally {
            // An exact alarm fires once, so each refresh arms the next one.
            WidgetAlarmScheduler.scheduleRefresh(context, DriverChartLargeWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
            pendingResult.finish()
        }
    }

    companion object {
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.DRIVER_CHART_LARGE_REFRESH"
        /**
         * The same code is passed wherever this provider's alarm is armed or cancelled.
         */
        private const val REFRESH_REQUEST_CODE = 4216

        fun requestUpdate(context: Context) {
            // Lets other code request a redraw through the scheduler, using this provider's
            // refresh action.
            WidgetAlarmScheduler.requestUpdate(context, DriverChartLargeWidgetProvider::class.java, ACTION_REFRESH)
        }

        fun hasInstalledWidgets(context: Context): Boolean {
            // Reports whether any widget of this provider is currently placed, as decided by the
            // scheduler.
            return WidgetAlarmScheduler.hasInstalledWidgets(context, DriverChartLargeWidgetProvider::class.java)
        }
    }
}
