/*
 * Keeps small home-screen widgets showing a favorite driver's standing. onUpdate first paints
 * every widget from cached standings. It then loads live standings in a goAsync coroutine, reusing
 * one load per favorite driver id, and repaints each widget. WidgetAlarmScheduler arms a refresh
 * broadcast when the first widget is enabled and cancels it when the last one goes. That broadcast
 * runs refreshFavoriteDriverSnapshotSmall over all installed ids. Both passes stop early when
 * updateLockedWidgetsIfNeeded reports it has already drawn the widgets.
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
import com.daltavan.f1.data.repository.DriverStanding
import kotlinx.coroutines.launch

class FavoriteDriverSnapshotSmallWidgetProvider : AppWidgetProvider() {

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize or other option change repaints through the full onUpdate path, so the layout
        // is rebuilt for the new size.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Every broadcast goes to the scheduler first, system ones included. Only the refresh
        // action is handled below; anything else falls through to the framework, which dispatches
        // to onUpdate, onDeleted and the other callbacks.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context = context,
            intent = intent,
            providerClass = FavoriteDriverSnapshotSmallWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH
        )
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }

        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val componentName = ComponentName(
            appContext,
            FavoriteDriverSnapshotSmallWidgetProvider::class.java
        )
        val widgetIds = appWidgetManager.getAppWidgetIds(componentName)
        Log.d("GridOneWidget", "FavoriteDriverSnapshotSmall refresh action ids=${widgetIds.joinToString()}")
        // With no installed ids the alarm has nothing to refresh, so it is cancelled instead of
        // firing again.
        if (widgetIds.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(
                appContext,
                FavoriteDriverSnapshotSmallWidgetProvider::class.java,
                ACTION_REFRESH,
                REFRESH_REQUEST_CODE
            )
            return
        }
        // When this returns true the widgets have been drawn without a load, and neither the
        // coroutine nor the pending result is started.
        if (updateLockedWidgetsIfNeeded(
                appWidgetManager,
                appContext,
                widgetIds,
                driverSnapshotSmallWidgetItem()
            )
        ) {
            return
        }

        // goAsync keeps the broadcast alive after onReceive returns. The pending result is handed
        // to the refresh pass so that it can finish it.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            refreshFavoriteDriverSnapshotSmall(appContext, widgetIds, pendingResult, appWidgetManager)
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Log.d("GridOneWidget", "FavoriteDriverSnapshotSmall onUpdate ids=${appWidgetIds.joinToString()}")
        val item = driverSnapshotSmallWidgetItem()
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, item)) {
            return
        }

        val favoriteStore = WidgetFavoriteStore(context)
        // This synchronous pass shows cached data at once, before any slow load completes.
        appWidgetIds.forEach { appWidgetId ->
            appWidgetManager.updateAppWidget(
                appWidgetId,
                GridOneWidgetRemoteViews.renderFavoriteDriverSnapshotSmall(
                    context = context,
                    driver = cachedFavoriteDriverStanding(context, appWidgetId)
                )
            )
        }

        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                // Keyed by favorite driver id, null included, so widgets sharing a favorite share
                // one load. For example, three widgets set to "ver", "ver" and null cause two
                // loads. Kotlin's getOrPut treats a stored null as absent, so a failed load is
                // retried by the next widget with the same id.
                val liveDriverByFavoriteId = mutableMapOf<String?, DriverStanding?>()
                appWidgetIds.forEach { appWidgetId ->
                    val favoriteDriverId = favoriteStore.loadDriverId(appWidgetId)
                    val cachedDriver = cachedFavoriteDriverStanding(context, appWidgetId)
                    val driver = liveDriverByFavoriteId.getOrPut(favoriteDriverId) {
                        runCatching { loadFavoriteDriverStanding(context, appWidgetId) }
                            .onFailure { throwable ->
                                Log.e("GridOneWidget", "FavoriteDriverSnapshotSmall load favorite driver failed id=$appWidgetId", throwable)
                            }
                            .getOrNull()
                    }
                    // The shared standings cache is written only for widgets that the favorite
                    // store does not report as configured.
                    if (driver != null && !favoriteStore.isWidgetConfigured(appWidgetId)) {
                        WidgetStandingsCache.saveDriverStanding(context, driver)
                    }
                    // If the live load failed or returned nothing, the widget keeps the cached
                    // standing rather than going blank.
                    val resolvedDriver = driver ?: cachedDriver
                    // Each widget's update is wrapped separately, so one failure is logged and the
                    // remaining ids still update.
                    runCatching {
                        updateWidgetRespectingMembership(
                            appWidgetManager = appWidgetManager,
                            context = context,
                            appWidgetId = appWidgetId,
                            item = item
                        ) {
                            GridOneWidgetRemoteViews.renderFavoriteDriverSnapshotSmall(
                                context = context,
                                driver = resolvedDriver
                            )
                        }
                    }
                        .onFailure { throwable ->
                            Log.e("GridOneWidget", "FavoriteDriverSnapshotSmall update failed id=$appWidgetId", throwable)
                        }
                }
            } finally {
                // Finishing in finally releases the broadcast even if the loop throws. Otherwise
                // the receiver would stay held until the system times it out.
                pendingResult.finish()
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val store = WidgetFavoriteStore(context)
        // Drops the stored configuration for each removed id, so it does not linger for ids that
        // no longer exist.
        appWidgetIds.forEach(store::clearWidgetConfig)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val appContext = context.applicationContext
        // Arms the repeating refresh when the first instance appears. Both timing arguments are
        // the same 30-minute interval.
        WidgetAlarmScheduler.scheduleRefresh(
            appContext,
            FavoriteDriverSnapshotSmallWidgetProvider::class.java,
            ACTION_REFRESH,
            REFRESH_REQUEST_CODE,
            REFRESH_INTERVAL_MILLIS,
            REFRESH_INTERVAL_MILLIS
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        val appContext = context.applicationContext
        // The last instance is gone, so the refresh alarm is cancelled with the same action and
        // request code used to schedule it.
        WidgetAlarmScheduler.cancelRefresh(
            appContext,
            FavoriteDriverSnapshotSmallWidgetProvider::class.java,
            ACTION_REFRESH,
            REFRESH_REQUEST_CODE
        )
    }

    companion object {
        /**
         * Delegates to the scheduler with this provider's refresh action, so callers outside the
         * widget can ask for a repaint.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(context, FavoriteDriverSnapshotSmallWidgetProvider::class.java, ACTION_REFRESH)
        }

        fun hasInstalledWidgets(context: Context): Boolean {
            return WidgetAlarmScheduler.hasInstalledWidgets(context, FavoriteDriverSnapshotSmallWidgetProvider::class.java)
        }

        internal const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.FAVORITE_DRIVER_SNAPSHOT_SMALL_REFRESH"
        /**
         * The same request code is passed to every schedule and cancel call, so they all address
         * one alarm.
         */
        internal const val REFRESH_REQUEST_CODE = 4219
        /**
         * 30 × 60,000 ms = 1,800,000 ms, which is thirty minutes between refreshes.
         */
        internal const val REFRESH_INTERVAL_MILLIS = 30 * 60_000L
    }
}

/**
 * The alarm pass of [FavoriteDriverSnapshotSmallWidgetProvider]: the same load and render as its onUpdate coroutine, then the next
 * alarm (an exact alarm fires once).
 */
internal suspend fun refreshFavoriteDriverSnapshotSmall(
    context: Context,
    appWidgetIds: IntArray,
    pendingResult: BroadcastReceiver.PendingResult,
    appWidgetManager: AppWidgetManager,
) = refreshFavoriteDriverStandingWidgets(
    context, appWidgetIds, pendingResult, appWidgetManager, driverSnapshotSmallWidgetItem(), "FavoriteDriverSnapshotSmall",
    rearm = { WidgetAlarmScheduler.scheduleRefresh(context, FavoriteDriverSnapshotSmallWidgetProvider::class.java, FavoriteDriverSnapshotSmallWidgetProvider.ACTION_REFRESH, FavoriteDriverSnapshotSmallWidgetProvider.REFRESH_REQUEST_CODE, FavoriteDriverSnapshotSmallWidgetProvider.REFRESH_INTERVAL_MILLIS, FavoriteDriverSnapshotSmallWidgetProvider.REFRESH_INTERVAL_MILLIS) },
) { appWidgetId, standing ->
    GridOneWidgetRemoteViews.renderFavoriteDriverSnapshotSmall(context, standing)
}
