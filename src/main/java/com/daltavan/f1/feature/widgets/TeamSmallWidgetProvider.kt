/*
 * Shows the favorite team's constructor standing in a small home-screen widget, keeping it current
 * from both system updates and its own refresh alarm. onUpdate draws every widget from the cached
 * standing right away, then loads fresh data on widgetUpdateScope, with goAsync keeping the
 * broadcast open until finish. The ACTION_REFRESH broadcast runs the same load through
 * runTeamSmallRefresh. The alarm is armed when the first widget is added and cancelled when the
 * last goes or none remain, with REFRESH_REQUEST_CODE tying the schedule and cancel calls
 * together. onDeleted clears each removed widget's saved configuration.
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
import com.daltavan.f1.data.repository.ConstructorStanding
import kotlinx.coroutines.launch

class TeamSmallWidgetProvider : AppWidgetProvider() {

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // renderTeamSmall takes the options bundle, so a resize re-renders just this widget at its
        // new size.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Every incoming intent goes to the scheduler first, before the action is checked.
        WidgetAlarmScheduler.handleSystemBroadcast(context, intent, TeamSmallWidgetProvider::class.java, ACTION_REFRESH)
        // Other actions go to the base class, which dispatches them to onUpdate, onDeleted,
        // onEnabled and onDisabled.
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }

        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(appContext, TeamSmallWidgetProvider::class.java),
        )
        Log.d("GridOneWidget", "TeamSmall refresh action ids=${appWidgetIds.joinToString()}")
        // With no widgets installed, the alarm is cancelled so it stops firing for nothing.
        if (appWidgetIds.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(appContext, TeamSmallWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
            return
        }

        // goAsync keeps the receiver alive after onReceive returns; runTeamSmallRefresh receives
        // the result and finishes it.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            runTeamSmallRefresh(appContext, appWidgetIds, pendingResult, appWidgetManager)
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        Log.d("GridOneWidget", "TeamSmall onUpdate ids=${appWidgetIds.joinToString()}")
        // When this returns true, the widgets have already been drawn and no standing is loaded.
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, teamSmallWidgetItem())) return
        val favoriteStore = WidgetFavoriteStore(context)
        // This first pass paints from cache at once, so the widget has content while the slower
        // load below runs.
        appWidgetIds.forEach { appWidgetId ->
            val cached = cachedFavoriteTeamStanding(context, appWidgetId)
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            appWidgetManager.updateAppWidget(
                appWidgetId,
                GridOneWidgetRemoteViews.renderTeamSmall(context, cached, options),
            )
        }
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                // Loads are shared by team id, null included: for widgets whose team ids are "a",
                // "a" and null, only two loads run. A repeated id reuses the first result even if
                // that result was null.
                val resolvedByTeamId = mutableMapOf<String?, ConstructorStanding?>()
                appWidgetIds.forEach { appWidgetId ->
                    val teamId = favoriteStore.loadTeamId(appWidgetId)
                    val cached = cachedFavoriteTeamStanding(context, appWidgetId)
                    val standing = resolvedByTeamId.getOrPut(teamId) {
                        // A failed load is logged and becomes null, so the widget falls back to
                        // its cached standing.
                        runCatching { loadFavoriteTeamStanding(context, appWidgetId) }
                            .onFailure { error ->
                                Log.e("GridOneWidget", "TeamSmall load favorite team failed id=$appWidgetId", error)
                            }
                            .getOrNull()
                    }
                    // Only fresh standings for widgets without their own configuration are written
                    // to the shared cache.
                    if (standing != null && !favoriteStore.isWidgetConfigured(appWidgetId)) {
                        WidgetStandingsCache.saveConstructorStanding(context, standing)
                    }
                    val display = standing ?: cached
                    val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                    // Each widget's failure is caught and logged separately, so one bad widget
                    // does not stop the rest.
                    runCatching {
                        updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, teamSmallWidgetItem()) {
                            GridOneWidgetRemoteViews.renderTeamSmall(context, display, options)
                        }
                    }.onFailure { error ->
                        Log.e("GridOneWidget", "TeamSmall update failed id=$appWidgetId", error)
                    }
                }
            } finally {
                // The finally block releases the broadcast even if the loop throws; otherwise it
                // stays held until the system times it out.
                pendingResult.finish()
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val favoriteStore = WidgetFavoriteStore(context)
        // Removed widgets lose their stored favorite and theme configuration, so a reused id
        // starts clean.
        appWidgetIds.forEach { appWidgetId ->
            favoriteStore.clearWidgetConfig(appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetAlarmScheduler.scheduleRefresh(context.applicationContext, TeamSmallWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler.cancelRefresh(context.applicationContext, TeamSmallWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
    }


        /** The alarm pass of onUpdate's load; it finishes the broadcast and arms the next alarm. */
    private suspend fun runTeamSmallRefresh(
        context: Context,
        appWidgetIds: IntArray,
        pendingResult: BroadcastReceiver.PendingResult,
        appWidgetManager: AppWidgetManager,
    ) = refreshFavoriteTeamWidgets(
        context, appWidgetIds, pendingResult, appWidgetManager, "TeamSmall", teamSmallWidgetItem().size,
        load = { appWidgetId -> loadFavoriteTeamStanding(context, appWidgetId) },
        save = { standing -> WidgetStandingsCache.saveConstructorStanding(context, standing) },
        rearm = { WidgetAlarmScheduler.scheduleRefresh(context, TeamSmallWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE) },
    ) { appWidgetId, standing, cachedStanding ->
        val display = standing ?: cachedStanding
        // A fresh standing wins; if it is null, the cached one is drawn instead.
        appWidgetManager.updateAppWidget(
            appWidgetId,
            GridOneWidgetRemoteViews.renderTeamSmall(context, display, appWidgetManager.getAppWidgetOptions(appWidgetId)),
        )
    }

    companion object {
        /**
         * The same constant goes to every schedule and cancel call, so a cancel matches the armed
         * alarm.
         */
        private const val REFRESH_REQUEST_CODE = 4212
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.TEAM_SMALL_REFRESH"

        /**
         * Asks the scheduler to send this provider an update using the refresh action.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(context, TeamSmallWidgetProvider::class.java, ACTION_REFRESH)
        }

        fun hasInstalledWidgets(context: Context): Boolean =
            WidgetAlarmScheduler.hasInstalledWidgets(context, TeamSmallWidgetProvider::class.java)
    }
}
