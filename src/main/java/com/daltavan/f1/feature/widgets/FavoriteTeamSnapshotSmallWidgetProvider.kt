/*
 * Keeps the small favorite-team snapshot widgets drawn, in two passes. onUpdate first renders
 * every widget at once from cached standings and drivers. It then loads fresh team data in a
 * coroutine and renders again. A repeating alarm delivers ACTION_REFRESH to onReceive, which runs
 * a similar load through refreshFavoriteTeamWidgets and re-arms the alarm. onEnabled starts the
 * alarm, and it is cancelled in onDisabled or when a refresh finds no widgets left. Each
 * asynchronous pass holds a goAsync PendingResult that must be finished, and a true result from
 * updateLockedWidgetsIfNeeded stops any pass before loading.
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

class FavoriteTeamSnapshotSmallWidgetProvider : AppWidgetProvider() {
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize gets no special handling; that widget is redrawn through the same
        // cached-then-fresh path as a normal update.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Every broadcast, system ones included, goes to the scheduler first, before the action is
        // checked.
        WidgetAlarmScheduler.handleSystemBroadcast(context, intent, FavoriteTeamSnapshotSmallWidgetProvider::class.java, ACTION_REFRESH)
        if (intent.action != ACTION_REFRESH) {
            // Any other action goes to AppWidgetProvider, which dispatches to onUpdate, onDeleted,
            // onEnabled and the other callbacks.
            super.onReceive(context, intent)
            return
        }
        val appContext = context.applicationContext
        val manager = AppWidgetManager.getInstance(appContext)
        val ids = manager.getAppWidgetIds(ComponentName(appContext, FavoriteTeamSnapshotSmallWidgetProvider::class.java))
        Log.d("GridOneWidget", "FavoriteTeamSnapshotSmall refresh action ids=${ids.joinToString()}")
        // The alarm can outlive the last widget; cancelling here stops it from firing with nothing
        // to update.
        if (ids.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(
                appContext,
                FavoriteTeamSnapshotSmallWidgetProvider::class.java,
                ACTION_REFRESH,
                REFRESH_REQUEST_CODE
            )
            return
        }
        val locked = teamSnapshotSmallWidgetItem()
        // True means the locked views were already applied to these ids, so nothing is loaded.
        if (updateLockedWidgetsIfNeeded(manager, appContext, ids, locked)) return
        // goAsync keeps the broadcast alive after onReceive returns; the refresh helper is handed
        // the result and finishes it.
        val pending = goAsync()
        widgetUpdateScope.launch {
            refreshFavoriteTeamSnapshotSmall(appContext, ids, pending, manager, locked)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d("GridOneWidget", "FavoriteTeamSnapshotSmall onUpdate ids=${appWidgetIds.joinToString()}")
        val locked = teamSnapshotSmallWidgetItem()
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, locked)) return
        val favoriteStore = WidgetFavoriteStore(context)
        // First pass runs synchronously from cache only, so each widget shows data before any load
        // completes.
        appWidgetIds.forEach { appWidgetId ->
            val standing = cachedFavoriteTeamStanding(context, appWidgetId)
            val drivers = WidgetStandingsCache.loadTeamBattleDrivers(context, standing?.teamId)
            appWidgetManager.updateAppWidget(
                appWidgetId,
                GridOneWidgetRemoteViews.renderFavoriteTeamSnapshotSmall(context, standing, drivers)
            )
        }
        val pending = goAsync()
        widgetUpdateScope.launch {
            // Loads are shared by favorite team id, so three widgets where two follow one team
            // need two loads. getOrPut treats a stored null as missing, so a failed or empty load
            // is retried for the next widget with that team.
            val battleByTeamId = mutableMapOf<String?, FavoriteTeamBattleData?>()
            try {
                appWidgetIds.forEach { appWidgetId ->
                    val teamId = favoriteStore.loadTeamId(appWidgetId)
                    var standing = cachedFavoriteTeamStanding(context, appWidgetId)
                    var drivers = WidgetStandingsCache.loadTeamBattleDrivers(context, standing?.teamId)
                    val battle = battleByTeamId.getOrPut(teamId) {
                        runCatching { loadFavoriteTeamBattleData(context, appWidgetId) }
                            .onFailure { error ->
                                Log.e("GridOneWidget", "FavoriteTeamSnapshotSmall load favorite team failed id=$appWidgetId", error)
                            }
                            .getOrNull()
                    }
                    // Fresh values replace the cached ones only when present; otherwise the first
                    // pass's data is drawn again.
                    standing = battle?.standing ?: standing
                    drivers = battle?.drivers ?: drivers
                    // Each widget's update is caught on its own, so one failure is logged and the
                    // loop moves on to the next id.
                    runCatching {
                        updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, locked) {
                            GridOneWidgetRemoteViews.renderFavoriteTeamSnapshotSmall(context, standing, drivers)
                        }
                    }.onFailure { error ->
                        Log.e("GridOneWidget", "FavoriteTeamSnapshotSmall update failed id=$appWidgetId", error)
                    }
                }
            } finally {
                // Runs in finally so the broadcast is finished even when the loop throws or the
                // coroutine is cancelled.
                pending.finish()
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val favoriteStore = WidgetFavoriteStore(context)
        // Drops the saved favorite setting of each removed widget.
        appWidgetIds.forEach(favoriteStore::clearWidgetConfig)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val appContext = context.applicationContext
        // The first alarm fires one interval after the first widget is added, then repeats at the
        // same interval.
        WidgetAlarmScheduler.scheduleRefresh(
            appContext,
            FavoriteTeamSnapshotSmallWidgetProvider::class.java,
            ACTION_REFRESH,
            REFRESH_REQUEST_CODE,
            REFRESH_INTERVAL_MILLIS,
            REFRESH_INTERVAL_MILLIS
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        val appContext = context.applicationContext
        WidgetAlarmScheduler.cancelRefresh(
            appContext,
            FavoriteTeamSnapshotSmallWidgetProvider::class.java,
            ACTION_REFRESH,
            REFRESH_REQUEST_CODE
        )
    }


        /** The alarm pass of onUpdate's load; it finishes the broadcast and arms the next alarm. */
    private suspend fun refreshFavoriteTeamSnapshotSmall(
        context: Context,
        appWidgetIds: IntArray,
        pendingResult: BroadcastReceiver.PendingResult,
        appWidgetManager: AppWidgetManager,
        item: WidgetPreviewItem,
    ) = refreshFavoriteTeamWidgets(
        context, appWidgetIds, pendingResult, appWidgetManager, "FavoriteTeamSnapshotSmall", null,
        load = { appWidgetId -> loadFavoriteTeamBattleData(context, appWidgetId) },
        save = null,
        rearm = {
            WidgetAlarmScheduler.scheduleRefresh(
                context,
                FavoriteTeamSnapshotSmallWidgetProvider::class.java,
                ACTION_REFRESH,
                REFRESH_REQUEST_CODE,
                REFRESH_INTERVAL_MILLIS,
                REFRESH_INTERVAL_MILLIS
            )
        },
    ) { appWidgetId, battle, cached ->
        val standing = battle?.standing ?: cached
        // cached is used without a null check here, so the helper only calls this block with a
        // cached standing.
        val drivers = battle?.drivers ?: WidgetStandingsCache.loadTeamBattleDrivers(context, cached.teamId)
        updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, item) {
            GridOneWidgetRemoteViews.renderFavoriteTeamSnapshotSmall(context, standing, drivers)
        }
    }

    companion object {
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.FAVORITE_TEAM_SNAPSHOT_SMALL_REFRESH"
        /**
         * Scheduling and cancelling pass this same code with the class and action, so both refer
         * to the same alarm.
         */
        private const val REFRESH_REQUEST_CODE = 4220
        /**
         * 30 × 60 × 1000 = 1,800,000 ms, which is 30 minutes.
         */
        private const val REFRESH_INTERVAL_MILLIS = 30 * 60 * 1000L

        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(context, FavoriteTeamSnapshotSmallWidgetProvider::class.java, ACTION_REFRESH)
        }

        fun hasInstalledWidgets(context: Context): Boolean {
            return WidgetAlarmScheduler.hasInstalledWidgets(context, FavoriteTeamSnapshotSmallWidgetProvider::class.java)
        }
    }
}
