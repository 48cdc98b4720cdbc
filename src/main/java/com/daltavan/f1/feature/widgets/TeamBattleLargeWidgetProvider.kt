/*
 * Shows a chosen constructor's two drivers side by side with the constructors standings in a large
 * home-screen widget. onUpdate first paints every widget from cached standings so something shows
 * at once. It then holds the broadcast open with goAsync and, in a coroutine on widgetUpdateScope,
 * loads fresh data per widget and repaints. A periodic alarm is armed in onEnabled and cancelled
 * in onDisabled or when no widgets remain; it sends ACTION_REFRESH back through onReceive into
 * onReceiveRefresh. Users without active member access get a subscription gate instead of data.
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
import com.daltavan.f1.util.GridOnePreferences
import kotlinx.coroutines.launch

class TeamBattleLargeWidgetProvider : AppWidgetProvider() {

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // The renderer reads the options bundle, which holds the widget's size, so a resize
        // repaints just this one id through the normal update path.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Runs before the action check, so the scheduler sees every broadcast this receiver gets,
        // not only the refresh action.
        WidgetAlarmScheduler.handleSystemBroadcast(context, intent, TeamBattleLargeWidgetProvider::class.java, ACTION_REFRESH)
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }
        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val widgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(appContext, TeamBattleLargeWidgetProvider::class.java),
        )
        Log.d("GridOneWidget", "TeamBattleLarge refresh action ids=${widgetIds.joinToString()}")
        // With no widgets placed, the alarm is cancelled so it stops firing, and the method
        // returns before goAsync so no pending result is left open.
        if (widgetIds.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(
                appContext,
                TeamBattleLargeWidgetProvider::class.java,
                ACTION_REFRESH,
                REFRESH_REQUEST_CODE,
            )
            return
        }
        // The pending result goes to onReceiveRefresh, which must finish it once the coroutine is
        // done.
        val pending = goAsync()
        widgetUpdateScope.launch {
            onReceiveRefresh(appContext, widgetIds, pending, appWidgetManager)
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        Log.d("GridOneWidget", "TeamBattleLarge onUpdate ids=${appWidgetIds.joinToString()}")
        // Non-members get the gate on every id, and the method returns before any cache read or
        // goAsync.
        if (!GridOnePreferences.hasActiveMemberAccess(context)) {
            appWidgetIds.forEach { appWidgetId ->
                appWidgetManager.updateAppWidget(
                    appWidgetId,
                    GridOneWidgetRemoteViews.renderSubscriptionGate(context, WidgetPreviewSize.Large),
                )
            }
            return
        }
        val store = WidgetFavoriteStore(context)
        // Render immediately from cached data, then refresh asynchronously.
        appWidgetIds.forEach { appWidgetId ->
            val cachedFavorite = cachedFavoriteTeamStanding(context, appWidgetId)
            // A battle needs at least two drivers. With one cached driver, takeIf yields null and
            // defaults built from the cached favorite are used. With no cached favorite either,
            // the list is empty.
            val cachedTeamDrivers = WidgetStandingsCache.loadTeamBattleDrivers(context, teamId = cachedFavorite?.teamId)
                .takeIf { it.size >= 2 }
                ?: cachedFavorite?.let { defaultTeamBattleDrivers(it) }
                ?: emptyList()
            // If no cached standings exist, the cached favorite alone forms a one-row table.
            val cachedStandings = WidgetStandingsCache.loadConstructorsList(context)
                .takeIf { it.isNotEmpty() }
                ?: cachedFavorite?.let { listOf(it) }
                ?: emptyList()
            appWidgetManager.updateAppWidget(
                appWidgetId,
                GridOneWidgetRemoteViews.renderTeamBattleLarge(
                    context = context,
                    favorite = cachedFavorite,
                    teamDrivers = cachedTeamDrivers,
                    standings = cachedStandings,
                    options = appWidgetManager.getAppWidgetOptions(appWidgetId),
                ),
            )
        }
        // Second pass: the widgets already show cached data, so a slow or failed load leaves that
        // render in place.
        val pending = goAsync()
        widgetUpdateScope.launch {
            try {
                // Keyed by team id, so widgets showing the same team share one load. With three
                // widgets, two of them on the same team, there are two loads. A failed load is
                // stored as null, so that team is not retried by later widgets in this pass.
                val loadCache = mutableMapOf<String?, FavoriteTeamLargeData?>()
                appWidgetIds.forEach { appWidgetId ->
                    val teamId = store.loadTeamId(appWidgetId)
                    var fallbackFavorite = cachedFavoriteTeamStanding(context, appWidgetId)
                    val fallbackTeamDrivers = WidgetStandingsCache.loadTeamBattleDrivers(context, teamId = fallbackFavorite?.teamId)
                    val fallbackStandings = WidgetStandingsCache.loadConstructorsList(context)
                    val data = loadCache.getOrPut(teamId) {
                        runCatching { loadFavoriteTeamLargeData(context, appWidgetId) }
                            .onFailure { error ->
                                Log.e("GridOneWidget", "TeamBattleLarge load favorite team failed id=$appWidgetId", error)
                            }
                            .getOrNull()
                    }
                    // The fallback chain ends in a default standing built from teamId, so favorite
                    // is never null when rendering.
                    val favorite = data?.standing ?: fallbackFavorite ?: defaultConstructorStanding(teamId)
                    // Same two-driver rule as the cached pass, with the defaults derived from the
                    // resolved favorite as the last resort.
                    val teamDrivers = data?.drivers?.takeIf { it.size >= 2 }
                        ?: fallbackTeamDrivers.takeIf { it.size >= 2 }
                        ?: defaultTeamBattleDrivers(favorite)
                    val standings = data?.standings?.takeIf { it.isNotEmpty() }
                        ?: fallbackStandings.takeIf { it.isNotEmpty() }
                        ?: listOf(favorite)
                    // Each widget's render is guarded on its own, so one failing id does not stop
                    // the rest of the loop.
                    runCatching {
                        appWidgetManager.updateAppWidget(
                            appWidgetId,
                            GridOneWidgetRemoteViews.renderTeamBattleLarge(
                                context = context,
                                favorite = favorite,
                                teamDrivers = teamDrivers,
                                standings = standings,
                                options = appWidgetManager.getAppWidgetOptions(appWidgetId),
                            ),
                        )
                    }.onFailure { error ->
                        Log.e("GridOneWidget", "TeamBattleLarge update failed id=$appWidgetId", error)
                    }
                }
            } finally {
                // Finishing in finally releases the broadcast even when something outside the
                // guarded calls throws, such as store.loadTeamId.
                pending.finish()
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val store = WidgetFavoriteStore(context)
        // Drops the stored team choice for each removed widget id.
        appWidgetIds.forEach { store.clearWidgetConfig(it) }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val appContext = context.applicationContext
        // Runs when the first widget of this provider is placed. The same action and request code
        // must be used later to cancel this alarm.
        WidgetAlarmScheduler.scheduleRefresh(
            context = appContext,
            providerClass = TeamBattleLargeWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        val appContext = context.applicationContext
        // Runs when the last widget is removed. The arguments match those used in onEnabled so the
        // same alarm is cancelled.
        WidgetAlarmScheduler.cancelRefresh(
            context = appContext,
            providerClass = TeamBattleLargeWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }


        /** The alarm pass of onUpdate: the gate for non-members, else the load; finishes the broadcast and arms the next alarm. */
    private suspend fun onReceiveRefresh(
        context: Context,
        appWidgetIds: IntArray,
        pending: BroadcastReceiver.PendingResult,
        appWidgetManager: AppWidgetManager,
    ) = refreshFavoriteTeamWidgets(
        context, appWidgetIds, pending, appWidgetManager, "TeamBattleLarge", WidgetPreviewSize.Large,
        load = { appWidgetId -> loadFavoriteTeamLargeData(context, appWidgetId) },
        save = null,
        rearm = { WidgetAlarmScheduler.scheduleRefresh(context, TeamBattleLargeWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE) },
    ) { appWidgetId, data, fallbackFavorite ->
        val favorite = data?.standing ?: fallbackFavorite
        // Here fallbackFavorite is non-null, so favorite is too. Cached drivers are read only when
        // the fresh list has fewer than two entries.
        val teamDrivers = data?.drivers?.takeIf { it.size >= 2 }
            ?: WidgetStandingsCache.loadTeamBattleDrivers(context, teamId = fallbackFavorite.teamId).takeIf { it.size >= 2 }
            ?: defaultTeamBattleDrivers(favorite)
        // Same order as onUpdate: fresh standings, then cached, then a one-row table of the
        // favorite.
        val standings = data?.standings?.takeIf { it.isNotEmpty() }
            ?: WidgetStandingsCache.loadConstructorsList(context).takeIf { it.isNotEmpty() }
            ?: listOf(favorite)
        appWidgetManager.updateAppWidget(
            appWidgetId,
            GridOneWidgetRemoteViews.renderTeamBattleLarge(context, favorite, teamDrivers, standings, appWidgetManager.getAppWidgetOptions(appWidgetId)),
        )
    }

    companion object {
        /**
         * Used both to build the alarm intent and to match it in onReceive, so the two must stay
         * equal.
         */
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.TEAM_BATTLE_LARGE_REFRESH"
        /**
         * Identifies the alarm's pending intent. Scheduling and cancelling pass the same value so
         * that cancel finds the alarm scheduling set.
         */
        private const val REFRESH_REQUEST_CODE = 4250

        fun hasInstalledWidgets(context: Context): Boolean {
            // Lets other code ask whether any of these widgets are placed, by delegating to the
            // scheduler with this provider's class.
            return WidgetAlarmScheduler.hasInstalledWidgets(context, TeamBattleLargeWidgetProvider::class.java)
        }

        fun requestUpdate(context: Context) {
            // Passes this provider's refresh action, so callers elsewhere can ask for a refresh
            // without knowing the action string.
            WidgetAlarmScheduler.requestUpdate(context, TeamBattleLargeWidgetProvider::class.java, ACTION_REFRESH)
        }
    }
}
