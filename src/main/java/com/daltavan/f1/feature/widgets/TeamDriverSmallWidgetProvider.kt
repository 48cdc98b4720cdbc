/*
 * Drives a small home-screen widget that shows the standing of a favorite driver. onUpdate first
 * paints each widget from the cache, then loads fresh standings in a coroutine under goAsync and
 * repaints. onReceive sends the private refresh action through
 * refreshFavoriteDriverStandingWidgets, which also re-arms the alarm. onEnabled and onDisabled arm
 * and cancel that alarm, and onDeleted clears per-widget settings. When
 * updateLockedWidgetsIfNeeded returns true, both the update path and the refresh path stop before
 * any load.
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

class TeamDriverSmallWidgetProvider : AppWidgetProvider() {
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize reruns the full update for just this id, including a fresh load and not only a
        // re-layout.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Every intent passes through the scheduler here, standard widget actions included, before
        // the refresh action is checked.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context = context,
            intent = intent,
            providerClass = TeamDriverSmallWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
        )
        // Other actions go to AppWidgetProvider's own dispatch, which calls onUpdate, onDeleted,
        // onEnabled or onDisabled.
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }

        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        // Ids come from the manager, not the intent, so the refresh covers every installed
        // instance of this provider.
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(appContext, TeamDriverSmallWidgetProvider::class.java))
        Log.d("GridOneWidget", "TeamDriverSmall refresh action ids=${appWidgetIds.joinToString()}")
        // With no instances left the alarm has nothing to refresh, so it is cancelled and not
        // re-armed.
        if (appWidgetIds.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(
                context = appContext,
                providerClass = TeamDriverSmallWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
                requestCode = REFRESH_REQUEST_CODE,
            )
            return
        }
        // A true result means locked views were written; the load is skipped and this path does
        // not re-arm the alarm.
        if (
            updateLockedWidgetsIfNeeded(
                appWidgetManager = appWidgetManager,
                context = appContext,
                appWidgetIds = appWidgetIds,
                item = teamDriverSmallWidgetItem(),
            )
        ) {
            return
        }

        // goAsync keeps the broadcast alive after onReceive returns, and refreshTeamDriverSmall
        // must call finish on it.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            refreshTeamDriverSmall(
                context = appContext,
                appWidgetIds = appWidgetIds,
                pendingResult = pendingResult,
                appWidgetManager = appWidgetManager,
            )
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        Log.d("GridOneWidget", "TeamDriverSmall onUpdate ids=${appWidgetIds.joinToString()}")
        if (
            updateLockedWidgetsIfNeeded(
                appWidgetManager = appWidgetManager,
                context = context,
                appWidgetIds = appWidgetIds,
                item = teamDriverSmallWidgetItem(),
            )
        ) {
            return
        }
        val favoriteStore = WidgetFavoriteStore(context)
        // Cached standings are painted synchronously so the widget shows data before the slower
        // load below finishes.
        appWidgetIds.forEach { appWidgetId ->
            val cachedStanding = cachedFavoriteDriverStanding(context, appWidgetId)
            appWidgetManager.updateAppWidget(
                appWidgetId,
                GridOneWidgetRemoteViews.renderTeamDriverSmall(context, cachedStanding),
            )
        }

        // The result is finished in the finally block, so the broadcast ends even if the loop
        // throws.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                val widgetItem = teamDriverSmallWidgetItem()
                // Widgets showing the same driver share one load.
                val standingsByDriverId = mutableMapOf<String?, DriverStanding?>()
                appWidgetIds.forEach { appWidgetId ->
                    val driverId = favoriteStore.loadDriverId(appWidgetId)
                    val cachedStanding = cachedFavoriteDriverStanding(context, appWidgetId)
                    val standing = standingsByDriverId.getOrPut(driverId) {
                        runCatching {
                            // The load takes the first widget's id for that driver, and the other
                            // widgets reuse its result.
                            loadFavoriteDriverStanding(context, appWidgetId)
                        }.onFailure { error ->
                            Log.e("GridOneWidget", "TeamDriverSmall load failed id=$appWidgetId", error)
                        }.getOrNull()
                    }
                    // Only unconfigured widgets write their fresh standing into the shared cache.
                    if (standing != null && !favoriteStore.isWidgetConfigured(appWidgetId)) {
                        WidgetStandingsCache.saveDriverStanding(context, standing)
                    }
                    // A failed or empty load falls back to the cached standing, which may itself
                    // be null.
                    val renderStanding = standing ?: cachedStanding
                    // Each widget's update is wrapped on its own, so one failure does not skip the
                    // remaining ids.
                    runCatching {
                        updateWidgetRespectingMembership(
                            appWidgetManager = appWidgetManager,
                            context = context,
                            appWidgetId = appWidgetId,
                            item = widgetItem,
                        ) {
                            GridOneWidgetRemoteViews.renderTeamDriverSmall(context, renderStanding)
                        }
                    }.onFailure { error ->
                        Log.e("GridOneWidget", "TeamDriverSmall update failed id=$appWidgetId", error)
                    }
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Clears the stored setting for each removed id so a reused id does not inherit an old
        // favorite.
        WidgetFavoriteStore(context).also { store ->
            appWidgetIds.forEach(store::clearWidgetConfig)
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // Runs when the first instance is added; it arms the periodic refresh with the same action
        // and request code that cancelRefresh uses.
        WidgetAlarmScheduler.scheduleRefresh(
            context = context.applicationContext,
            providerClass = TeamDriverSmallWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // Runs when the last instance is removed and stops the alarm, so no refresh fires without
        // a widget.
        WidgetAlarmScheduler.cancelRefresh(
            context = context.applicationContext,
            providerClass = TeamDriverSmallWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }


        /** The alarm pass of onUpdate's load; it finishes the broadcast and arms the next alarm. */
    private suspend fun refreshTeamDriverSmall(
        context: Context,
        appWidgetIds: IntArray,
        pendingResult: BroadcastReceiver.PendingResult,
        appWidgetManager: AppWidgetManager,
    ) = refreshFavoriteDriverStandingWidgets(
        context, appWidgetIds, pendingResult, appWidgetManager, teamDriverSmallWidgetItem(), "TeamDriverSmall",
        rearm = { WidgetAlarmScheduler.scheduleRefresh(context, TeamDriverSmallWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE) },
    ) { _, standing ->
        GridOneWidgetRemoteViews.renderTeamDriverSmall(context, standing)
    }

    companion object {
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.TEAM_DRIVER_SMALL_REFRESH"
        /**
         * Must match between scheduleRefresh and cancelRefresh, or the cancel will not find the
         * armed alarm.
         */
        private const val REFRESH_REQUEST_CODE = 4213
        /**
         * Lets other code ask the scheduler for a refresh of this provider without knowing its
         * private action string.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(
                context = context,
                providerClass = TeamDriverSmallWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
            )
        }

        /**
         * Checks only this provider class, not the other widget providers.
         */
        fun hasInstalledWidgets(context: Context): Boolean =
            WidgetAlarmScheduler.hasInstalledWidgets(
                context = context,
                providerClass = TeamDriverSmallWidgetProvider::class.java,
            )
    }
}
