/*
 * Keeps the large favourite-driver signature widget drawn and refreshed. onUpdate first draws each
 * instance from cached standings, then uses goAsync and widgetUpdateScope to load fresh data,
 * cache it and redraw. Alarm refreshes follow the same load-and-render path through
 * refreshDriverSignatureLarge and the shared refreshFavoriteDriverWithStandingsWidgets, which then
 * arms the next alarm. The alarm is armed when the first instance appears and cancelled when the
 * last one goes, or when a refresh finds none left. Within one pass, loads are memoised per
 * favourite driver id, so widgets that share a driver trigger a single load.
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
import android.widget.RemoteViews
import com.daltavan.f1.data.repository.DriverStanding
import kotlinx.coroutines.launch

class DriverSignatureLargeWidgetProvider : AppWidgetProvider() {

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // The class, action and request code passed here must match those in cancelRefresh and in
        // the rearm lambda, so that every call refers to the same alarm.
        WidgetAlarmScheduler.scheduleRefresh(
            context.applicationContext,
            DriverSignatureLargeWidgetProvider::class.java,
            ACTION_REFRESH,
            REFRESH_REQUEST_CODE,
        )
    }

    /**
     * Runs when the last instance of this provider is removed, so the periodic alarm stops with
     * it.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler.cancelRefresh(
            context.applicationContext,
            DriverSignatureLargeWidgetProvider::class.java,
            ACTION_REFRESH,
            REFRESH_REQUEST_CODE,
        )
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize or options change redraws only this id, but through the full onUpdate, so it
        // includes a fresh load as well. The options bundle drives the layout in
        // renderDriverSignatureLarge.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The replay action is handled first and returns early, so it never reaches
        // handleSystemBroadcast or AppWidgetProvider's own dispatch.
        if (intent.action == "com.daltavan.f1.feature.widgets.DRIVER_SIGNATURE_REPLAY") {
            DriverSignatureReplay.replay(context, intent)
            return
        }
        // Every other intent passes through here before the refresh check, including the standard
        // widget broadcasts that then go on to super.onReceive.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context,
            intent,
            DriverSignatureLargeWidgetProvider::class.java,
            ACTION_REFRESH,
        )
        if (intent.action != ACTION_REFRESH) {
            // AppWidgetProvider's dispatch routes these intents to onUpdate, onDeleted, onEnabled
            // and the other callbacks above.
            super.onReceive(context, intent)
            return
        }
        val appContext = context.applicationContext
        val manager = AppWidgetManager.getInstance(appContext)
        val ids =
            manager.getAppWidgetIds(
                ComponentName(appContext, DriverSignatureLargeWidgetProvider::class.java),
            )
        // An alarm that fires with no instances left cancels itself instead of rearming, which
        // ends the refresh chain.
        if (ids.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(
                appContext,
                DriverSignatureLargeWidgetProvider::class.java,
                ACTION_REFRESH,
                REFRESH_REQUEST_CODE,
            )
            return
        }
        val item = driverSignatureLargeWidgetItem()
        // A true result means the instances were already handled here, so no load is started.
        if (updateLockedWidgetsIfNeeded(manager, appContext, ids, item)) return
        // goAsync keeps the broadcast alive after onReceive returns. finish is called in the
        // finally block of refreshFavoriteDriverWithStandingsWidgets.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            refreshDriverSignatureLarge(appContext, ids, pendingResult, manager)
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        val item = driverSignatureLargeWidgetItem()
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, item)) return

        // The first pass renders from cache on the calling thread, so the widget shows something
        // right away, before any load finishes.
        val favoriteStore = WidgetFavoriteStore(context)
        val cachedDrivers = WidgetStandingsCache.loadDriversList(context)
        for (appWidgetId in appWidgetIds) {
            val displayedDriver = cachedFavoriteDriverStanding(context, appWidgetId)
            appWidgetManager.updateAppWidget(
                appWidgetId,
                GridOneWidgetRemoteViews.renderDriverSignatureLarge(
                    context,
                    appWidgetId,
                    displayedDriver,
                    cachedDrivers,
                    appWidgetManager.getAppWidgetOptions(appWidgetId),
                    providerClass = DriverSignatureLargeWidgetProvider::class.java,
                ),
            )
        }

        // The finally block below calls finish even if the coroutine throws, which releases the
        // broadcast in every case.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                val item = driverSignatureLargeWidgetItem()
                // Keyed by the nullable driver id, and failures are stored as null too. For
                // example, two widgets on driver "x" plus one with no id cost two loads, and a
                // failed load for "x" is not retried in this pass.
                val standingsByDriverId = mutableMapOf<String?, DriverWithStandings?>()
                for (appWidgetId in appWidgetIds) {
                    val driverId = favoriteStore.loadDriverId(appWidgetId)
                    val displayedDriver = cachedFavoriteDriverStanding(context, appWidgetId)
                    val freshStandings = standingsByDriverId.getOrPut(driverId) {
                        runCatching {
                            loadFavoriteDriverWithStandings(context, appWidgetId)
                        }.onFailure { throwable ->
                            Log.e(
                                "GridOneWidget",
                                "DriverSignatureLarge load failed id=$appWidgetId",
                                throwable,
                            )
                        }.getOrNull()
                    }
                    val freshDriver = freshStandings?.driver
                    // The fresh driver is saved as the cached standing only for widgets with no
                    // configuration of their own.
                    if (freshDriver != null && !favoriteStore.isWidgetConfigured(appWidgetId)) {
                        WidgetStandingsCache.saveDriverStanding(context, freshDriver)
                    }
                    // Fresh standings overwrite the cached list. Otherwise the list read before
                    // this pass is used, so lists saved during the loop are not re-read.
                    val driversList =
                        freshStandings?.standings?.also { standings ->
                            WidgetStandingsCache.saveDriversList(context, standings)
                        } ?: cachedDrivers
                    // If the load failed or returned no driver, the widget falls back to the
                    // cached standing read at the top of this iteration.
                    val displayed = freshDriver ?: displayedDriver
                    // Each widget's update is isolated, so one failed render is logged and the
                    // remaining ids still get drawn.
                    runCatching {
                            updateWidgetRespectingMembership(
                                appWidgetManager,
                                context,
                                appWidgetId,
                                item,
                            ) {
                                GridOneWidgetRemoteViews.renderDriverSignatureLarge(
                                    context,
                                    appWidgetId,
                                    displayed,
                                    driversList,
                                    appWidgetManager.getAppWidgetOptions(appWidgetId),
                                    providerClass = DriverSignatureLargeWidgetProvider::class.java,
                                )
                            }
                        }
                        .onFailure { throwable ->
                            Log.e(
                                "GridOneWidget",
                                "DriverSignatureLarge update failed id=$appWidgetId",
                                throwable,
                            )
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
        // Per-id configuration and replay state are removed, so nothing keyed by a deleted id is
        // left in either store.
        for (appWidgetId in appWidgetIds) {
            favoriteStore.clearWidgetConfig(appWidgetId)
            DriverSignatureReplay.clear(context, appWidgetId)
        }
    }

    companion object {
        internal const val ACTION_REFRESH =
            "com.daltavan.f1.feature.widgets.DRIVER_SIGNATURE_LARGE_REFRESH"
        /**
         * Shared by scheduleRefresh and cancelRefresh, so that both calls address the same alarm.
         */
        internal const val REFRESH_REQUEST_CODE = 4225

        /**
         * Delegates the installed-instance check to WidgetAlarmScheduler, scoped to this provider
         * class.
         */
        fun hasInstalledWidgets(context: Context): Boolean =
            WidgetAlarmScheduler.hasInstalledWidgets(context, DriverSignatureLargeWidgetProvider::class.java)

        /**
         * Lets other code ask for a refresh of this provider through its ACTION_REFRESH.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(
                context,
                DriverSignatureLargeWidgetProvider::class.java,
                ACTION_REFRESH,
            )
        }
    }
}

/**
 * The alarm pass of [DriverSignatureLargeWidgetProvider]: the same load and render as its onUpdate coroutine, then the next
 * alarm (an exact alarm fires once).
 */
internal suspend fun refreshDriverSignatureLarge(
    context: Context,
    appWidgetIds: IntArray,
    pendingResult: BroadcastReceiver.PendingResult,
    appWidgetManager: AppWidgetManager,
) = refreshFavoriteDriverWithStandingsWidgets(
    context, appWidgetIds, pendingResult, appWidgetManager, driverSignatureLargeWidgetItem(), "DriverSignatureLarge",
    rearm = { WidgetAlarmScheduler.scheduleRefresh(context, DriverSignatureLargeWidgetProvider::class.java, DriverSignatureLargeWidgetProvider.ACTION_REFRESH, DriverSignatureLargeWidgetProvider.REFRESH_REQUEST_CODE) },
) { appWidgetId, standing, standings ->
    GridOneWidgetRemoteViews.renderDriverSignatureLarge(context, appWidgetId, standing, standings, appWidgetManager.getAppWidgetOptions(appWidgetId), providerClass = DriverSignatureLargeWidgetProvider::class.java)
}

/**
 * The alarm pass shared by the favourite-driver widgets that draw the standing with the drivers' list: the same load and
 * render as their onUpdate coroutines, then [rearm] arms the next alarm (an exact alarm fires once) and the broadcast is
 * finished.
 */
internal suspend fun refreshFavoriteDriverWithStandingsWidgets(
    context: Context,
    appWidgetIds: IntArray,
    pendingResult: BroadcastReceiver.PendingResult,
    appWidgetManager: AppWidgetManager,
    item: WidgetPreviewItem,
    logName: String,
    rearm: () -> Unit,
    render: (appWidgetId: Int, standing: DriverStanding?, standings: List<DriverStanding>) -> RemoteViews,
) {
    val favoriteStore = WidgetFavoriteStore(context)
    val cachedDrivers = WidgetStandingsCache.loadDriversList(context)
    // Memoises loads by favourite driver id, with failed loads stored as null, so widgets on the
    // same driver share one load for the whole pass.
    val loadedByDriverId = mutableMapOf<String?, DriverWithStandings?>()
    try {
        appWidgetIds.forEach { appWidgetId ->
            val loaded = loadedByDriverId.getOrPut(favoriteStore.loadDriverId(appWidgetId)) {
                runCatching { loadFavoriteDriverWithStandings(context, appWidgetId) }
                    .onFailure { Log.e("GridOneWidget", "$logName load favorite driver failed id=$appWidgetId", it) }
                    .getOrNull()
            }
            val driver = loaded?.driver
            if (driver != null && !favoriteStore.isWidgetConfigured(appWidgetId)) {
                WidgetStandingsCache.saveDriverStanding(context, driver)
            }
            // Unlike the driver standing, the list is cached whenever it was loaded, whatever the
            // widget's configuration.
            loaded?.standings?.let { WidgetStandingsCache.saveDriversList(context, it) }
            // A null driver from a failed or empty load falls back to this widget's cached
            // standing, read per id.
            val standing = driver ?: cachedFavoriteDriverStanding(context, appWidgetId)
            val standings = loaded?.standings ?: cachedDrivers
            // A render failure is logged per id and does not stop the loop.
            runCatching {
                updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, item) {
                    render(appWidgetId, standing, standings)
                }
            }.onFailure { Log.e("GridOneWidget", "$logName update failed id=$appWidgetId", it) }
        }
    } finally {
        // Rearm runs in finally so the alarm chain continues after a failure, and it runs before
        // finish while the broadcast is still held.
        rearm()
        pendingResult.finish()
    }
}
