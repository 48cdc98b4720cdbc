/*
 * Keeps the medium team-battle home-screen widgets showing a favourite team's constructor standing
 * and its drivers. onUpdate first draws each widget at once from cached data. A coroutine on
 * widgetUpdateScope then loads fresh data once per team id and redraws every widget. Non-members
 * get the subscription gate instead. A refresh broadcast arrives through onReceive and runs the
 * shared refreshFavoriteTeamWidgets pass, which re-arms the alarm and finishes the goAsync result
 * in its finally block. onEnabled arms that alarm, onDisabled cancels it, and onDeleted clears
 * each removed widget's stored configuration.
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
import com.daltavan.f1.util.GridOnePreferences
import kotlinx.coroutines.launch

class TeamBattleMediumWidgetProvider : AppWidgetProvider() {
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // An options change, such as a resize, redraws through the full onUpdate path, so
        // renderTeamBattleMedium receives the new options bundle.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Every broadcast reaches the scheduler first, whatever its action; only ACTION_REFRESH
        // gets past the check below.
        WidgetAlarmScheduler.handleSystemBroadcast(context, intent, TeamBattleMediumWidgetProvider::class.java, ACTION_REFRESH)
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }
        val app = context.applicationContext
        val manager = AppWidgetManager.getInstance(app)
        val component = ComponentName(app, TeamBattleMediumWidgetProvider::class.java)
        val ids = manager.getAppWidgetIds(component)
        Log.d("GridOneWidget", "TeamBattleMedium refresh action ids=${ids.joinToString()}")
        // With no widgets placed, the alarm is cancelled instead of firing with nothing to
        // refresh.
        if (ids.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(app, TeamBattleMediumWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
            return
        }
        // goAsync keeps the broadcast alive after onReceive returns; refreshFavoriteTeamWidgets
        // finishes it in its finally block.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            refreshTeamBattleMediumWidgets(
                context = app,
                appWidgetIds = ids,
                pendingResult = pendingResult,
                manager = manager,
            )
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        Log.d("GridOneWidget", "TeamBattleMedium onUpdate ids=${appWidgetIds.joinToString()}")
        // Non-members get only the gate: no cached draw, no load and no goAsync.
        if (!GridOnePreferences.hasActiveMemberAccess(context)) {
            appWidgetIds.forEach { appWidgetId ->
                appWidgetManager.updateAppWidget(
                    appWidgetId,
                    GridOneWidgetRemoteViews.renderSubscriptionGate(context, WidgetPreviewSize.Medium),
                )
            }
            return
        }

        val widgetStore = WidgetFavoriteStore(context)
        appWidgetIds.forEach { appWidgetId ->
            val cachedStanding = cachedFavoriteTeamStanding(context, appWidgetId)
            // Cached drivers are used only when there are at least two; otherwise defaults are
            // built from the cached standing. With no cached standing the list is empty, so one
            // cached driver and no standing gives an empty list.
            val cachedDrivers = WidgetStandingsCache.loadTeamBattleDrivers(
                context = context,
                teamId = cachedStanding?.teamId,
            ).takeIf { it.size >= 2 }
                ?: cachedStanding?.let(::defaultTeamBattleDrivers).orEmpty()
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            val views = GridOneWidgetRemoteViews.renderTeamBattleMedium(
                context = context,
                standing = cachedStanding,
                teamBattleDrivers = cachedDrivers,
                options = options,
            )
            // This draw happens before any loading, so the widget shows cached data immediately.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        // The coroutine outlives onUpdate, so the broadcast is held open; the finally block
        // finishes it even if something throws.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                // Cache loaded data by team id so widgets sharing a team load it only once.
                val perTeamData = mutableMapOf<String?, FavoriteTeamBattleData?>()
                appWidgetIds.forEach { appWidgetId ->
                    val teamId = widgetStore.loadTeamId(appWidgetId)
                    val seededStanding = cachedFavoriteTeamStanding(context, appWidgetId)
                    val seededDrivers = WidgetStandingsCache.loadTeamBattleDrivers(
                        context = context,
                        teamId = seededStanding?.teamId,
                    )
                    // getOrPut treats a stored null as absent. After a failed load (getOrNull
                    // gives null), the next widget with the same team id tries the load again.
                    val remote = perTeamData.getOrPut(teamId) {
                        runCatching { loadFavoriteTeamBattleData(context, appWidgetId) }
                            .onFailure { Log.e("GridOneWidget", "TeamBattleMedium load favorite team failed id=$appWidgetId", it) }
                            .getOrNull()
                    }
                    remote?.let {
                        // The shared standings cache is written only from widgets that have no
                        // saved configuration.
                        if (!widgetStore.isWidgetConfigured(appWidgetId)) {
                            WidgetStandingsCache.saveConstructorStanding(context, it.standing)
                            WidgetStandingsCache.saveTeamBattleDrivers(context, it.standing.teamId, it.drivers)
                        }
                    }
                    // Fallback order: fresh standing, then the cached one, then
                    // defaultConstructorStanding for the stored team id.
                    val standing = remote?.standing ?: seededStanding ?: defaultConstructorStanding(teamId)
                    // Each driver source counts only with at least two entries. For example, a
                    // fresh load with one driver and a cache with two uses the cached pair.
                    val drivers = remote?.drivers?.takeIf { it.size >= 2 }
                        ?: seededDrivers.takeIf { it.size >= 2 }
                        ?: defaultTeamBattleDrivers(standing)
                    val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                    // Each render is wrapped separately, so one widget that fails to update does
                    // not stop the rest.
                    runCatching {
                        appWidgetManager.updateAppWidget(
                            appWidgetId,
                            GridOneWidgetRemoteViews.renderTeamBattleMedium(
                                context = context,
                                standing = standing,
                                teamBattleDrivers = drivers,
                                options = options,
                            ),
                        )
                    }.onFailure {
                        Log.e("GridOneWidget", "TeamBattleMedium update failed id=$appWidgetId", it)
                    }
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val store = WidgetFavoriteStore(context)
        // Each deleted id has its stored configuration cleared, so a later id starts unconfigured.
        appWidgetIds.forEach(store::clearWidgetConfig)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // scheduleRefresh here and cancelRefresh in onDisabled get the same class, action and
        // request code.
        WidgetAlarmScheduler.scheduleRefresh(context.applicationContext, TeamBattleMediumWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler.cancelRefresh(context.applicationContext, TeamBattleMediumWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
    }


        /** The alarm pass of onUpdate: the gate for non-members, else the load; finishes the broadcast and arms the next alarm. */
    private suspend fun refreshTeamBattleMediumWidgets(
        context: Context,
        appWidgetIds: IntArray,
        pendingResult: BroadcastReceiver.PendingResult,
        manager: AppWidgetManager,
    ) = refreshFavoriteTeamWidgets(
        context, appWidgetIds, pendingResult, manager, "TeamBattleMedium", WidgetPreviewSize.Medium,
        load = { appWidgetId -> loadFavoriteTeamBattleData(context, appWidgetId) },
        save = { remote ->
            WidgetStandingsCache.saveConstructorStanding(context, remote.standing)
            WidgetStandingsCache.saveTeamBattleDrivers(context, remote.standing.teamId, remote.drivers)
        },
        rearm = { WidgetAlarmScheduler.scheduleRefresh(context, TeamBattleMediumWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE) },
    ) { appWidgetId, remote, seededStanding ->
        val standing = remote?.standing ?: seededStanding
        // seededStanding is non-null in this pass, so the fallbacks always end in
        // defaultTeamBattleDrivers of a real standing, never in an empty list.
        val drivers = remote?.drivers?.takeIf { it.size >= 2 }
            ?: WidgetStandingsCache.loadTeamBattleDrivers(context, seededStanding.teamId).takeIf { it.size >= 2 }
            ?: defaultTeamBattleDrivers(standing)
        manager.updateAppWidget(
            appWidgetId,
            GridOneWidgetRemoteViews.renderTeamBattleMedium(context, standing, drivers, manager.getAppWidgetOptions(appWidgetId)),
        )
    }

    companion object {
        /**
         * Broadcasts with this action take the refresh path in onReceive; all others go to
         * AppWidgetProvider.
         */
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.TEAM_BATTLE_MEDIUM_REFRESH"
        /**
         * The same request code is passed to every schedule and cancel call in this class.
         */
        private const val REFRESH_REQUEST_CODE = 4211

        /**
         * Asks the scheduler to send the refresh action to this provider outside the alarm cycle.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(context, TeamBattleMediumWidgetProvider::class.java, ACTION_REFRESH)
        }

        fun hasInstalledWidgets(context: Context): Boolean =
            WidgetAlarmScheduler.hasInstalledWidgets(context, TeamBattleMediumWidgetProvider::class.java)
    }
}

/**
 * The alarm pass shared by the favourite-team widgets: with [gateSize] set, a non-member gets the gate and nothing is
 * loaded; else the same load as their onUpdate coroutines (one [load] per team, [save] of a fresh load for a widget not
 * configured yet) and [update] per widget. Then [rearm] arms the next alarm (an exact alarm fires once) and the broadcast
 * is finished.
 */
internal suspend fun <T : Any> refreshFavoriteTeamWidgets(
    context: Context,
    appWidgetIds: IntArray,
    pendingResult: BroadcastReceiver.PendingResult?,
    appWidgetManager: AppWidgetManager,
    logName: String,
    gateSize: WidgetPreviewSize?,
    load: suspend (appWidgetId: Int) -> T?,
    save: ((loaded: T) -> Unit)?,
    rearm: () -> Unit,
    update: (appWidgetId: Int, loaded: T?, cachedStanding: ConstructorStanding) -> Unit,
) {
    try {
        // A null gateSize skips the membership check, so those callers always load.
        if (gateSize != null && !GridOnePreferences.hasActiveMemberAccess(context)) {
            appWidgetIds.forEach { appWidgetId ->
                appWidgetManager.updateAppWidget(appWidgetId, GridOneWidgetRemoteViews.renderSubscriptionGate(context, gateSize))
            }
            return
        }
        val store = WidgetFavoriteStore(context)
        // The map lives for this one call. As in onUpdate, a null stored after a failed load is
        // recomputed for the next widget with the same team id.
        val loadedByTeamId = mutableMapOf<String?, T?>()
        appWidgetIds.forEach { appWidgetId ->
            val teamId = store.loadTeamId(appWidgetId)
            val cachedStanding = cachedFavoriteTeamStanding(context, appWidgetId)
            val loaded = loadedByTeamId.getOrPut(teamId) {
                runCatching { load(appWidgetId) }
                    .onFailure { Log.e("GridOneWidget", "$logName load favorite team failed id=$appWidgetId", it) }
                    .getOrNull()
            }
            // Nothing is saved when the load failed, when no save is given, or when the widget
            // already has a saved configuration.
            if (save != null && loaded != null && !store.isWidgetConfigured(appWidgetId)) {
                save(loaded)
            }
            runCatching { update(appWidgetId, loaded, cachedStanding) }
                .onFailure { Log.e("GridOneWidget", "$logName update failed id=$appWidgetId", it) }
        }
    } finally {
        // Being in finally, rearm also runs after the gate's early return and after any exception,
        // so the alarm chain does not stop. finish is called only when a pending result was
        // passed.
        rearm()
        pendingResult?.finish()
    }
}
