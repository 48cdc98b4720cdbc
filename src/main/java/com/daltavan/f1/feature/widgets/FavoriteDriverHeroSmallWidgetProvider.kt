/*
 * Drives a small home-screen widget that shows one favourite driver's standing. onUpdate first
 * paints every widget from cached standings, then a goAsync coroutine loads fresh standings and
 * repaints them. A custom refresh broadcast from an alarm follows the same load-and-render path
 * through refreshFavoriteDriverHeroSmallWidgets, which also re-arms the alarm. onEnabled and
 * onDisabled start and stop that alarm, and onDeleted clears per-widget configuration in
 * WidgetFavoriteStore. Both update paths first call updateLockedWidgetsIfNeeded and stop there
 * when it returns true.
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

class FavoriteDriverHeroSmallWidgetProvider : AppWidgetProvider() {
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize re-runs the full onUpdate pass for this one id, so the widget is rendered again
        // with its new options.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        // Every broadcast is passed to the scheduler before the action check; only ACTION_REFRESH
        // is handled below, and all other actions go to the default AppWidgetProvider dispatch.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context,
            intent,
            FavoriteDriverHeroSmallWidgetProvider::class.java,
            ACTION_REFRESH,
        )
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }

        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val appWidgetIds =
            appWidgetManager.getAppWidgetIds(
                ComponentName(appContext, FavoriteDriverHeroSmallWidgetProvider::class.java),
            )
        Log.d("GridOneWidget", "FavoriteDriverHeroSmall refresh action ids=${appWidgetIds.joinToString()}")
        // With no instances left, the alarm is cancelled so it does not keep firing for nothing.
        if (appWidgetIds.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(
                appContext,
                FavoriteDriverHeroSmallWidgetProvider::class.java,
                ACTION_REFRESH,
                REFRESH_REQUEST_CODE,
            )
            return
        }
        val item = driverHeroSmallWidgetItem()
        // When this returns true, the locked check has already handled these ids and no load is
        // started.
        if (updateLockedWidgetsIfNeeded(appWidgetManager, appContext, appWidgetIds, item)) return

        // goAsync keeps the broadcast alive after onReceive returns; the refresh function receives
        // pendingResult and is responsible for finishing it.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            refreshFavoriteDriverHeroSmallWidgets(appContext, appWidgetIds, pendingResult, appWidgetManager)
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        Log.d("GridOneWidget", "FavoriteDriverHeroSmall onUpdate ids=${appWidgetIds.joinToString()}")
        val item = driverHeroSmallWidgetItem()
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, item)) return

        val store = WidgetFavoriteStore(context)
        // This first pass renders cached data synchronously, so each widget shows something before
        // the slower load below.
        appWidgetIds.forEach { appWidgetId ->
            val cachedStanding = cachedFavoriteDriverStanding(context, appWidgetId)
            val views = GridOneWidgetRemoteViews.renderFavoriteDriverHeroSmall(context, cachedStanding)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                val widgetItem = driverHeroSmallWidgetItem()
                // Standings loaded per favorite driver id, so widgets sharing a driver load it once
                val favoriteDriverStandings = mutableMapOf<String?, DriverStanding?>()
                appWidgetIds.forEach { appWidgetId ->
                    val favoriteDriverId = store.loadDriverId(appWidgetId)
                    val cachedStanding = cachedFavoriteDriverStanding(context, appWidgetId)
                    val standing =
                        favoriteDriverStandings.getOrPut(favoriteDriverId) {
                            runCatching {
                                loadFavoriteDriverStanding(context, appWidgetId)
                            }
                                .onFailure { error ->
                                    Log.e("GridOneWidget", "FavoriteDriverHeroSmall load favorite driver failed id=$appWidgetId", error)
                                }
                                .getOrNull()
                        }
                    // Only widgets the store reports as not configured write the freshly loaded
                    // standing into the shared WidgetStandingsCache.
                    if (standing != null && !store.isWidgetConfigured(appWidgetId)) {
                        WidgetStandingsCache.saveDriverStanding(context, standing)
                    }
                    // When loading failed or returned null, the standing cached before the load is
                    // rendered instead.
                    val resolvedStanding = standing ?: cachedStanding
                    // Each widget's update is wrapped on its own, so one failure is logged and the
                    // remaining ids are still updated.
                    runCatching {
                        updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, widgetItem) {
                            GridOneWidgetRemoteViews.renderFavoriteDriverHeroSmall(context, resolvedStanding)
                        }
                    }.onFailure { error ->
                        Log.e("GridOneWidget", "FavoriteDriverHeroSmall update failed id=$appWidgetId", error)
                    }
                }
            } finally {
                // Placed in finally so the broadcast is released even when the loop throws.
                pendingResult.finish()
            }
        }
    }

    override fun onDeleted(
        context: Context,
        appWidgetIds: IntArray,
    ) {
        super.onDeleted(context, appWidgetIds)
        val store = WidgetFavoriteStore(context)
        // Removes the stored configuration for each deleted id, so nothing is left behind for a
        // removed widget.
        appWidgetIds.forEach(store::clearWidgetConfig)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // The framework calls onEnabled when the first instance of this provider is added, so the
        // refresh alarm is armed once for all instances.
        WidgetAlarmScheduler.scheduleRefresh(
            context.applicationContext,
            FavoriteDriverHeroSmallWidgetProvider::class.java,
            ACTION_REFRESH,
            REFRESH_REQUEST_CODE,
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler.cancelRefresh(
            context.applicationContext,
            FavoriteDriverHeroSmallWidgetProvider::class.java,
            ACTION_REFRESH,
            REFRESH_REQUEST_CODE,
        )
    }

    companion object {
        internal const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.FAVORITE_DRIVER_HERO_SMALL_REFRESH"
        /**
         * Every schedule and cancel call pairs this code with ACTION_REFRESH to identify this
         * provider's refresh alarm.
         */
        internal const val REFRESH_REQUEST_CODE = 4209

        /**
         * Asks the scheduler to send an update to this provider's widgets using ACTION_REFRESH.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(context, FavoriteDriverHeroSmallWidgetProvider::class.java, ACTION_REFRESH)
        }

        fun hasInstalledWidgets(context: Context): Boolean = WidgetAlarmScheduler.hasInstalledWidgets(context, FavoriteDriverHeroSmallWidgetProvider::class.java)
    }
}

/**
 * The alarm pass of [FavoriteDriverHeroSmallWidgetProvider]: the same load and render as its onUpdate coroutine, then the next
 * alarm (an exact alarm fires once).
 */
internal suspend fun refreshFavoriteDriverHeroSmallWidgets(
    context: Context,
    appWidgetIds: IntArray,
    pendingResult: BroadcastReceiver.PendingResult,
    appWidgetManager: AppWidgetManager,
) = refreshFavoriteDriverStandingWidgets(
    context, appWidgetIds, pendingResult, appWidgetManager, driverHeroSmallWidgetItem(), "FavoriteDriverHeroSmall",
    rearm = { WidgetAlarmScheduler.scheduleRefresh(context, FavoriteDriverHeroSmallWidgetProvider::class.java, FavoriteDriverHeroSmallWidgetProvider.ACTION_REFRESH, FavoriteDriverHeroSmallWidgetProvider.REFRESH_REQUEST_CODE) },
) { appWidgetId, standing ->
    GridOneWidgetRemoteViews.renderFavoriteDriverHeroSmall(context, standing)
}
