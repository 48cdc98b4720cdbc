/*
 * Draws the small driver-signature home-screen widget and keeps it refreshed. onUpdate first draws
 * each widget from the cached standing, then loads each widget's favourite-driver standing in a
 * coroutine and redraws it. The custom refresh broadcast runs the same load through
 * refreshDriverSignatureSmall, which then arms the next alarm. onEnabled schedules that alarm and
 * onDisabled cancels it, both with the same action and request code. When
 * updateLockedWidgetsIfNeeded returns true, onUpdate and the refresh broadcast stop there and
 * start no load.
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

class DriverSignatureSmallWidgetProvider : AppWidgetProvider() {

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Re-runs the whole onUpdate path, cached draw plus async load, for just this widget so it
        // is redrawn after its options change.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The replay action is handled here and returns before the alarm scheduler or
        // super.onReceive sees it.
        if (intent.action == "com.daltavan.f1.feature.widgets.DRIVER_SIGNATURE_REPLAY") {
            DriverSignatureReplay.replay(context, intent)
            return
        }
        // Every other broadcast goes to the scheduler first, and handling then continues below for
        // the refresh action or super.onReceive.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context = context,
            intent = intent,
            providerClass = DriverSignatureSmallWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH
        )
        if (intent.action == ACTION_REFRESH) {
            val appContext = context.applicationContext
            val appWidgetManager = AppWidgetManager.getInstance(appContext)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(appContext, DriverSignatureSmallWidgetProvider::class.java)
            )
            // With no widgets left the alarm is cancelled and nothing is loaded, so the refresh
            // chain stops.
            if (appWidgetIds.isEmpty()) {
                WidgetAlarmScheduler.cancelRefresh(
                    context = appContext,
                    providerClass = DriverSignatureSmallWidgetProvider::class.java,
                    refreshAction = ACTION_REFRESH,
                    requestCode = REFRESH_REQUEST_CODE
                )
                return
            }
            if (updateLockedWidgetsIfNeeded(
                    appWidgetManager,
                    appContext,
                    appWidgetIds,
                    driverSignatureSmallWidgetItem()
                )
            ) {
                return
            }

            // goAsync keeps the broadcast alive after onReceive returns, and
            // refreshFavoriteDriverStandingWidgets finishes it in its finally block.
            val pendingResult = goAsync()
            widgetUpdateScope.launch {
                refreshDriverSignatureSmall(
                    context = appContext,
                    widgetIds = appWidgetIds,
                    pendingResult = pendingResult,
                    appWidgetManager = appWidgetManager
                )
            }
            return
        }
        // The standard widget broadcasts are routed by the base class to onUpdate, onDeleted,
        // onEnabled and onDisabled.
        super.onReceive(context, intent)
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        if (updateLockedWidgetsIfNeeded(
                appWidgetManager,
                context,
                appWidgetIds,
                driverSignatureSmallWidgetItem()
            )
        ) {
            return
        }

        val favoriteStore = WidgetFavoriteStore(context)

        // This synchronous pass draws from the cache, so each widget shows something before the
        // slower load below completes.
        appWidgetIds.forEach { appWidgetId ->
            val cachedEntry = cachedFavoriteDriverStanding(context, appWidgetId)
            appWidgetManager.updateAppWidget(
                appWidgetId,
                GridOneWidgetRemoteViews.renderDriverSignatureSmall(
                    context = context,
                    appWidgetId = appWidgetId,
                    standing = cachedEntry,
                    ownerClass = DriverSignatureSmallWidgetProvider::class.java
                )
            )
        }

        // The finally below calls finish even if something outside the per-widget catches throws,
        // so the async broadcast is always released.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            // Each driver is loaded at most once per pass, shared by widgets showing the same driver.
            val dataByDriverId = mutableMapOf<String?, DriverStanding?>()

            try {
                val item = driverSignatureSmallWidgetItem()
                appWidgetIds.forEach { appWidgetId ->
                    val driverId = favoriteStore.loadDriverId(appWidgetId)
                    val cachedEntry = cachedFavoriteDriverStanding(context, appWidgetId)
                    // Kotlin's getOrPut treats a stored null as missing. A load that failed or
                    // returned null is therefore tried again for the next widget with the same
                    // driver id, and only non-null results are shared. For example, widgets 5 and
                    // 7 that both hold driver "x" share one successful load.
                    val fetchedEntry = dataByDriverId.getOrPut(driverId) {
                        try {
                            loadFavoriteDriverStanding(context, appWidgetId)
                        } catch (throwable: Throwable) {
                            Log.e("GridOneWidget", "DriverSignatureSmall load failed id=$appWidgetId", throwable)
                            null
                        }
                    }
                    // The fetched standing is written to the shared standings cache only for
                    // widgets that are not configured.
                    if (fetchedEntry != null && !favoriteStore.isWidgetConfigured(appWidgetId)) {
                        WidgetStandingsCache.saveDriverStanding(context, fetchedEntry)
                    }
                    // A fresh result wins and the cache is the fallback. If both are null, the
                    // widget is rendered with a null standing.
                    val standing = fetchedEntry ?: cachedEntry
                    // Each widget update has its own catch, so one failing render or update
                    // doesn't stop the widgets after it.
                    try {
                        updateWidgetRespectingMembership(
                            appWidgetManager,
                            context,
                            appWidgetId,
                            item
                        ) {
                            GridOneWidgetRemoteViews.renderDriverSignatureSmall(
                                context = context,
                                appWidgetId = appWidgetId,
                                standing = standing,
                                ownerClass = DriverSignatureSmallWidgetProvider::class.java
                            )
                        }
                    } catch (throwable: Throwable) {
                        Log.e("GridOneWidget", "DriverSignatureSmall update failed id=$appWidgetId", throwable)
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
        // Each removed widget loses both its stored configuration and its replay state.
        appWidgetIds.forEach { appWidgetId ->
            favoriteStore.clearWidgetConfig(appWidgetId)
            DriverSignatureReplay.clear(context, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // Runs when the first instance of this widget is placed. onDisabled cancels the alarm when
        // the last one is removed.
        WidgetAlarmScheduler.scheduleRefresh(
            context = context.applicationContext,
            providerClass = DriverSignatureSmallWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler.cancelRefresh(
            context = context.applicationContext,
            providerClass = DriverSignatureSmallWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE
        )
    }

    companion object {
        internal const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.DRIVER_SIGNATURE_SMALL_REFRESH"
        /**
         * Scheduling and cancelling must use the same action and request code, so that the cancel
         * matches the PendingIntent that was scheduled.
         */
        internal const val REFRESH_REQUEST_CODE = 4214

        /**
         * Delegates to the scheduler with this provider's class and refresh action.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(
                context = context,
                providerClass = DriverSignatureSmallWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH
            )
        }

        /**
         * Reports whether any instance of this provider is on the home screen, as answered by the
         * scheduler.
         */
        fun hasInstalledWidgets(context: Context): Boolean {
            return WidgetAlarmScheduler.hasInstalledWidgets(
                context = context,
                providerClass = DriverSignatureSmallWidgetProvider::class.java
            )
        }
    }
}

/**
 * The alarm pass of [DriverSignatureSmallWidgetProvider]: the same load and render as its onUpdate coroutine, then the next
 * alarm (an exact alarm fires once).
 */
internal suspend fun refreshDriverSignatureSmall(
    context: Context,
    widgetIds: IntArray,
    pendingResult: BroadcastReceiver.PendingResult,
    appWidgetManager: AppWidgetManager,
) = refreshFavoriteDriverStandingWidgets(
    context, widgetIds, pendingResult, appWidgetManager, driverSignatureSmallWidgetItem(), "DriverSignatureSmall",
    rearm = { WidgetAlarmScheduler.scheduleRefresh(context, DriverSignatureSmallWidgetProvider::class.java, DriverSignatureSmallWidgetProvider.ACTION_REFRESH, DriverSignatureSmallWidgetProvider.REFRESH_REQUEST_CODE) },
) { appWidgetId, standing ->
    GridOneWidgetRemoteViews.renderDriverSignatureSmall(context, appWidgetId, standing, DriverSignatureSmallWidgetProvider::class.java)
}

/**
 * The alarm pass shared by the favourite-driver widgets that draw one standing: the same load and render as their
 * onUpdate coroutines, then [rearm] arms the next alarm (an exact alarm fires once) and the broadcast is finished.
 */
internal suspend fun refreshFavoriteDriverStandingWidgets(
    context: Context,
    appWidgetIds: IntArray,
    pendingResult: BroadcastReceiver.PendingResult?,
    appWidgetManager: AppWidgetManager,
    item: WidgetPreviewItem,
    logName: String,
    rearm: () -> Unit,
    render: (appWidgetId: Int, standing: DriverStanding?) -> RemoteViews,
) {
    val favoriteStore = WidgetFavoriteStore(context)
    // Cache keyed by driver id, including a null id. It has the same getOrPut behaviour as in
    // onUpdate: null results are not shared, so the load is retried.
    val standingCache = mutableMapOf<String?, DriverStanding?>()
    try {
        appWidgetIds.forEach { appWidgetId ->
            val loaded = standingCache.getOrPut(favoriteStore.loadDriverId(appWidgetId)) {
                runCatching { loadFavoriteDriverStanding(context, appWidgetId) }
                    .onFailure { Log.e("GridOneWidget", "$logName load favorite driver failed id=$appWidgetId", it) }
                    .getOrNull()
            }
            // This matches onUpdate: only unconfigured widgets write their fetched standing to the
            // shared cache.
            if (loaded != null && !favoriteStore.isWidgetConfigured(appWidgetId)) {
                WidgetStandingsCache.saveDriverStanding(context, loaded)
            }
            // The cached standing is read only when the load gave null. onUpdate instead reads the
            // cache for every widget before loading.
            val standing = loaded ?: cachedFavoriteDriverStanding(context, appWidgetId)
            // A per-widget runCatching logs the failure and moves on to the next id.
            runCatching {
                updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, item) {
                    render(appWidgetId, standing)
                }
            }.onFailure { Log.e("GridOneWidget", "$logName update failed id=$appWidgetId", it) }
        }
    } finally {
        // rearm runs in the finally, so the next alarm is armed even if the loop throws. It runs
        // before finish releases the broadcast, and finish is skipped when no PendingResult was
        // passed.
        rearm()
        pendingResult?.finish()
    }
}
