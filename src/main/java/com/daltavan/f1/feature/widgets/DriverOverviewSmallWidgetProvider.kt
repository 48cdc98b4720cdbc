/*
 * Shows one favorite driver's standing in a home-screen widget. onUpdate first paints every widget
 * from the cached standing, then loads fresh data in widgetUpdateScope under goAsync and repaints.
 * The refresh action in onReceive does the same load without that first paint.
 * WidgetAlarmScheduler sets the refresh alarm when the first widget is added, and cancels it when
 * the last one is removed or a refresh finds no widgets. Deleting a widget clears its
 * configuration in WidgetFavoriteStore.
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

class DriverOverviewSmallWidgetProvider : AppWidgetProvider() {
    companion object {
        private const val ACTION_REFRESH =
            "com.daltavan.f1.feature.widgets.DRIVER_OVERVIEW_SMALL_REFRESH"
        /**
         * Scheduling and cancelling must pass this same request code so that they address the same
         * alarm.
         */
        private const val REFRESH_REQUEST_CODE = 4235

        fun hasInstalledWidgets(context: Context): Boolean =
            WidgetAlarmScheduler.hasInstalledWidgets(context, DriverOverviewSmallWidgetProvider::class.java)

        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(
                context,
                DriverOverviewSmallWidgetProvider::class.java,
                ACTION_REFRESH,
            )
        }
    }

    override fun onEnabled(context: Context) = super.onEnabled(context).also {
        WidgetAlarmScheduler.scheduleRefresh(context.applicationContext, DriverOverviewSmallWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
    }

    override fun onDisabled(context: Context) = super.onDisabled(context).also {
        WidgetAlarmScheduler.cancelRefresh(context.applicationContext, DriverOverviewSmallWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d("GridOneWidget", "DriverOverviewSmall onUpdate ids=${appWidgetIds.joinToString()}")
        val item = driverOverviewSmallWidgetItem()
        // A true result means updateLockedWidgetsIfNeeded has already handled these widgets, so no
        // placeholder paint or load runs.
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, item)) return
        val favoriteStore = WidgetFavoriteStore(context)
        appWidgetIds.forEach { appWidgetId ->
            val standing = cachedFavoriteDriverStanding(context, appWidgetId)
            // The widget is painted from the cache right away, before the slower load. A failure
            // for one id is logged and the loop moves on to the next id.
            runCatching {
                appWidgetManager.updateAppWidget(
                    appWidgetId,
                    GridOneWidgetRemoteViews.renderDriverOverviewSmall(context, standing),
                )
            }.onFailure {
                Log.e("GridOneWidget", "DriverOverviewSmall placeholder update failed id=$appWidgetId", it)
            }
        }
        // goAsync keeps the broadcast alive after onUpdate returns. The finally block calls finish
        // even if the coroutine throws.
        val pendingResult = goAsync()
        // The map is keyed by the stored driver id, so all widgets without one share the null key.
        // getOrPut treats a stored null as absent, so a failed load is tried again for the next
        // widget with that driver.
        val standingCache = mutableMapOf<String?, DriverStanding?>()
        widgetUpdateScope.launch {
            try {
                appWidgetIds.forEach { appWidgetId ->
                    val driverId = favoriteStore.loadDriverId(appWidgetId)
                    // Widgets sharing the same driver reuse one load.
                    val loaded = standingCache.getOrPut(driverId) {
                        runCatching {
                            loadFavoriteDriverStanding(context, appWidgetId)
                        }.onFailure {
                            Log.e("GridOneWidget", "DriverOverviewSmall load favorite driver failed id=$appWidgetId", it)
                        }.getOrNull()
                    }
                    // A fresh standing is written to the shared cache only when the widget has no
                    // configuration of its own.
                    if (loaded != null && !favoriteStore.isWidgetConfigured(appWidgetId)) {
                        WidgetStandingsCache.saveDriverStanding(context, loaded)
                    }
                    // If the load failed or returned null, the widget keeps showing the cached
                    // standing instead of going blank.
                    val standing = loaded ?: cachedFavoriteDriverStanding(context, appWidgetId)
                    runCatching {
                        updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, item) {
                            GridOneWidgetRemoteViews.renderDriverOverviewSmall(context, standing)
                        }
                    }.onFailure {
                        Log.e("GridOneWidget", "DriverOverviewSmall update failed id=$appWidgetId", it)
                    }
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // The full update runs for this one widget so that it is redrawn after its options change.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val favoriteStore = WidgetFavoriteStore(context)
        // Without this, the per-widget driver choice would stay stored after the widget is gone.
        appWidgetIds.forEach { favoriteStore.clearWidgetConfig(it) }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // This runs for every intent, before the action check, so the scheduler sees system
        // broadcasts as well as the refresh action.
        WidgetAlarmScheduler.handleSystemBroadcast(context, intent, DriverOverviewSmallWidgetProvider::class.java, ACTION_REFRESH)
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }
        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val widgetIds = appWidgetManager.getAppWidgetIds(ComponentName(appContext, DriverOverviewSmallWidgetProvider::class.java))
        Log.d("GridOneWidget", "DriverOverviewSmall refresh action ids=${widgetIds.joinToString()}")
        // With no widgets placed, the alarm has nothing to refresh, so it is cancelled here.
        if (widgetIds.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(appContext, DriverOverviewSmallWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
            return
        }
        val item = driverOverviewSmallWidgetItem()
        if (updateLockedWidgetsIfNeeded(appWidgetManager, appContext, widgetIds, item)) return
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                widgetIds.forEach { appWidgetId ->
                    runCatching {
                        // Unlike onUpdate, there is no placeholder pass, and each widget loads on
                        // its own without shared results.
                        val standing = loadFavoriteDriverStanding(appContext, appWidgetId)
                            ?: cachedFavoriteDriverStanding(appContext, appWidgetId)
                        updateWidgetRespectingMembership(appWidgetManager, appContext, appWidgetId, item) {
                            GridOneWidgetRemoteViews.renderDriverOverviewSmall(appContext, standing)
                        }
                    }.onFailure {
                        Log.e("GridOneWidget", "DriverOverviewSmall update failed id=$appWidgetId", it)
                    }
                }
            } finally {
                pendingResult.finish()
            }
        }
    }
}
