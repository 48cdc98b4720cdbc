/*
 * Shows a favorite driver's standing next to the drivers list in a large home-screen widget.
 * onUpdate first paints each widget from WidgetStandingsCache without waiting, then uses goAsync
 * and widgetUpdateScope to load fresh data per widget, write it back to the cache and render
 * again. A refresh alarm is scheduled when the first widget is placed, cancelled when the last is
 * removed, and re-armed by the ACTION_REFRESH path in onReceive. If updateLockedWidgetsIfNeeded
 * returns true, the onUpdate and refresh passes stop before any data is loaded.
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

class DriverOverviewLargeWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d("GridOneWidget", "DriverOverviewLarge onUpdate ids=${appWidgetIds.joinToString()}")

        val item = driverOverviewLargeWidgetItem()
        // A true result ends the pass here, so neither the cached paint nor the async load runs.
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, item)) {
            return
        }

        val repository = WidgetFavoriteStore(context)
        // Read once for all ids and kept as the fallback list when a later load yields no
        // standings.
        val cachedDrivers = WidgetStandingsCache.loadDriversList(context)
        // Render cached data immediately before the asynchronous load finishes.
        appWidgetIds.forEach { appWidgetId ->
            val cachedDriver = cachedFavoriteDriverStanding(context, appWidgetId)
            // Each widget is wrapped on its own, so one failed updateAppWidget is logged and the
            // remaining ids are still painted.
            runCatching {
                appWidgetManager.updateAppWidget(
                    appWidgetId,
                    GridOneWidgetRemoteViews.renderDriverOverviewLarge(context, cachedDriver, cachedDrivers),
                )
            }.onFailure {
                Log.e("GridOneWidget", "DriverOverviewLarge placeholder update failed id=$appWidgetId", it)
            }
        }

        // Keeps the broadcast alive after onUpdate returns, so the coroutine may finish its loads;
        // the finally block below ends it on every path, including a throw from loadDriverId.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                // Widgets showing the same driver share a single load.
                val cachedStandingsByDriverId = mutableMapOf<String?, DriverWithStandings?>()
                appWidgetIds.forEach { appWidgetId ->
                    val driverId = repository.loadDriverId(appWidgetId)
                    // Kotlin's getOrPut also runs the loader when the stored value is null, so
                    // only successful loads are shared. For ids 1, 2 and 3 with driver ids "a",
                    // "a" and null, a successful load for "a" is reused by widget 2, but a failed
                    // one is retried.
                    val data = cachedStandingsByDriverId.getOrPut(driverId) {
                        runCatching { loadFavoriteDriverWithStandings(context, appWidgetId) }
                            .onFailure {
                                Log.e(
                                    "GridOneWidget",
                                    "DriverOverviewLarge load favorite driver failed id=$appWidgetId",
                                    it,
                                )
                            }
                            .getOrNull()
                    }
                    val driver = data?.driver
                    // The standing is stored without a widget id, and only for widgets that are
                    // not configured.
                    if (driver != null && !repository.isWidgetConfigured(appWidgetId)) {
                        WidgetStandingsCache.saveDriverStanding(context, driver)
                    }
                    // Non-null standings overwrite the cached list for all later reads.
                    data?.standings?.let { WidgetStandingsCache.saveDriversList(context, it) }
                    // Read after the save above, so for an unconfigured widget it can already hold
                    // the driver just loaded; it is used only when driver is null.
                    val cachedDriverStanding = cachedFavoriteDriverStanding(context, appWidgetId)
                    val loadedStandings = data?.standings ?: cachedDrivers
                    runCatching {
                        // Rendering is passed as a lambda, so updateWidgetRespectingMembership
                        // decides whether it runs for this id.
                        updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, item) {
                            GridOneWidgetRemoteViews.renderDriverOverviewLarge(
                                context,
                                driver ?: cachedDriverStanding,
                                loadedStandings,
                            )
                        }
                    }.onFailure {
                        Log.e("GridOneWidget", "DriverOverviewLarge update failed id=$appWidgetId", it)
                    }
                }
            } finally {
                // The async work is over only when finish is called; later ids are not processed
                // if an exception escapes the loop.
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
        // A size or option change runs the full update for this single id, including the cached
        // paint and a new async load.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val repository = WidgetFavoriteStore(context)
        // Removes the stored configuration of each deleted id.
        appWidgetIds.forEach(repository::clearWidgetConfig)
    }

    override fun onEnabled(context: Context) {
        // AppWidgetProvider calls onEnabled when the first instance of this provider is placed, so
        // the alarm starts once and not once per widget.
        super.onEnabled(context)
        val appContext = context.applicationContext
        WidgetAlarmScheduler.scheduleRefresh(
            context = appContext,
            providerClass = DriverOverviewLargeWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    override fun onDisabled(context: Context) {
        // Called when the last instance is removed; the same action and request code are passed as
        // in onEnabled, so the alarm that was scheduled is the one cancelled.
        super.onDisabled(context)
        val appContext = context.applicationContext
        WidgetAlarmScheduler.cancelRefresh(
            context = appContext,
            providerClass = DriverOverviewLargeWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Runs for every intent before the action check, so it sees system broadcasts as well as
        // refresh ones.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context = context,
            intent = intent,
            providerClass = DriverOverviewLargeWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
        )
        if (intent.action != ACTION_REFRESH) {
            // Other actions go to AppWidgetProvider's dispatch, which calls onUpdate, onDeleted,
            // onEnabled, onDisabled or onAppWidgetOptionsChanged.
            super.onReceive(context, intent)
            return
        }
        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(appContext, DriverOverviewLargeWidgetProvider::class.java),
        )
        Log.d("GridOneWidget", "DriverOverviewLarge refresh action ids=${appWidgetIds.joinToString()}")
        // With no widgets left, the alarm is cancelled and nothing is re-armed.
        if (appWidgetIds.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(
                context = appContext,
                providerClass = DriverOverviewLargeWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
                requestCode = REFRESH_REQUEST_CODE,
            )
            return
        }
        val item = driverOverviewLargeWidgetItem()
        if (updateLockedWidgetsIfNeeded(appWidgetManager, appContext, appWidgetIds, item)) {
            return
        }
        // The pending result is handed to driverOverviewLargeRefresh; this path does not call
        // finish itself.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            driverOverviewLargeRefresh(
                context = appContext,
                appWidgetIds = appWidgetIds,
                pendingResult = pendingResult,
                appWidgetManager = appWidgetManager,
                item = item,
            )
        }
    }

    companion object {
        internal const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.DRIVER_OVERVIEW_LARGE_REFRESH"
        /**
         * PendingIntents are matched by request code, so scheduling and every cancel must use this
         * same value.
         */
        internal const val REFRESH_REQUEST_CODE = 4237

        fun requestUpdate(context: Context) {
            // Passes this provider's class and refresh action, so the update reaches only this
            // widget type.
            WidgetAlarmScheduler.requestUpdate(context, DriverOverviewLargeWidgetProvider::class.java, ACTION_REFRESH)
        }

        fun hasInstalledWidgets(context: Context): Boolean =
            WidgetAlarmScheduler.hasInstalledWidgets(context, DriverOverviewLargeWidgetProvider::class.java)
    }
}

/**
 * The alarm pass of [DriverOverviewLargeWidgetProvider]: the same load and render as its onUpdate coroutine, then the next
 * alarm (an exact alarm fires once).
 */
internal suspend fun driverOverviewLargeRefresh(
    context: Context,
    appWidgetIds: IntArray,
    pendingResult: BroadcastReceiver.PendingResult,
    appWidgetManager: AppWidgetManager,
    item: WidgetPreviewItem,
) = refreshFavoriteDriverWithStandingsWidgets(
    context, appWidgetIds, pendingResult, appWidgetManager, item, "DriverOverviewLarge",
    rearm = { WidgetAlarmScheduler.scheduleRefresh(context, DriverOverviewLargeWidgetProvider::class.java, DriverOverviewLargeWidgetProvider.ACTION_REFRESH, DriverOverviewLargeWidgetProvider.REFRESH_REQUEST_CODE) },
) { appWidgetId, standing, standings ->
    GridOneWidgetRemoteViews.renderDriverOverviewLarge(context, standing, standings)
}
