/*
 * Drives the large favorite-team home-screen widget. Each update first paints every widget from
 * locally cached standings, then loads fresh team data off the main thread and paints it again.
 * Updates come from the system's own update broadcasts, from size changes, and from a custom
 * refresh action fired by an alarm. That alarm is armed when the first widget is placed and
 * cancelled when the last one goes. Both the update and refresh paths keep the broadcast alive
 * with goAsync and run on widgetUpdateScope. Both fall back to the cached drivers and constructors
 * lists whenever fresh ones are missing or empty.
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

class TeamLargeWidgetProvider : AppWidgetProvider() {
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Rendering reads the widget's current options, so a resize runs a full update for that
        // single widget to redraw it at the new size.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Runs for every incoming intent, before the action check, so the scheduler sees system
        // broadcasts as well as refreshes.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context = context,
            intent = intent,
            providerClass = TeamLargeWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH
        )
        // Anything other than the refresh action goes to the base class, which dispatches it to
        // onUpdate, onDeleted, onEnabled and the other callbacks.
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }
        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(appContext, TeamLargeWidgetProvider::class.java))
        Log.d("GridOneWidget", "TeamLarge refresh action ids=${appWidgetIds.joinToString()}")
        // If no widgets of this provider remain, the alarm is cancelled instead, so it stops
        // firing for nothing.
        if (appWidgetIds.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(
                context = appContext,
                providerClass = TeamLargeWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
                requestCode = REFRESH_REQUEST_CODE
            )
            return
        }
        // Keeps the receiver alive past onReceive. teamLargeRefresh receives the pending result so
        // it can be finished there.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            teamLargeRefresh(
                appContext = appContext,
                appWidgetIds = appWidgetIds,
                pendingResult = pendingResult,
                appWidgetManager = appWidgetManager
            )
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d("GridOneWidget", "TeamLarge onUpdate ids=${appWidgetIds.joinToString()}")
        // When this returns true, the method returns early: nothing is rendered from cache and no
        // async load starts.
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, teamLargeWidgetItem())) return
        val store = WidgetFavoriteStore(context)
        // The synchronous pass draws cached data straight away, so widgets are not left blank
        // while the network load below runs.
        appWidgetIds.forEach { appWidgetId ->
            val standing = cachedFavoriteTeamStanding(context, appWidgetId)
            val cachedTeamDrivers = WidgetStandingsCache.loadTeamBattleDrivers(context, standing?.teamId)
            val cachedTeamStandings = WidgetStandingsCache.loadConstructorsList(context)
            appWidgetManager.updateAppWidget(
                appWidgetId,
                GridOneWidgetRemoteViews.renderTeamLarge(context, standing, cachedTeamDrivers, cachedTeamStandings, appWidgetManager.getAppWidgetOptions(appWidgetId))
            )
        }
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                // Widgets showing the same team share one load.
                val teamDataCache = mutableMapOf<String?, FavoriteTeamLargeData?>()
                appWidgetIds.forEach { appWidgetId ->
                    val teamId = store.loadTeamId(appWidgetId)
                    val cachedStanding = cachedFavoriteTeamStanding(context, appWidgetId)
                    val cachedDrivers = WidgetStandingsCache.loadTeamBattleDrivers(context, cachedStanding?.teamId)
                    val cachedStandings = WidgetStandingsCache.loadConstructorsList(context)
                    // The load runs with the first widget's id for that team. getOrPut treats a
                    // stored null as absent, so after a failed load the next widget with the same
                    // team tries again.
                    val data = teamDataCache.getOrPut(teamId) {
                        runCatching { loadFavoriteTeamLargeData(context, appWidgetId) }
                            .getOrElse { error ->
                                Log.e("GridOneWidget", "TeamLarge load favorite team failed id=$appWidgetId", error)
                                null
                            }
                    }
                    val standing = data?.standing ?: cachedStanding
                    // An empty fresh list counts as missing, so widgets keep showing the cached
                    // list rather than an empty one.
                    val teamDrivers = data?.drivers?.takeIf { it.isNotEmpty() } ?: cachedDrivers
                    val teamStandings = data?.standings?.takeIf { it.isNotEmpty() } ?: cachedStandings
                    // Each widget is wrapped on its own, so one failed render does not stop the
                    // rest from updating.
                    runCatching {
                        updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, teamLargeWidgetItem()) {
                            GridOneWidgetRemoteViews.renderTeamLarge(context, standing, teamDrivers, teamStandings, appWidgetManager.getAppWidgetOptions(appWidgetId))
                        }
                    }.onFailure { error ->
                        Log.e("GridOneWidget", "TeamLarge update failed id=$appWidgetId", error)
                    }
                }
            } finally {
                // Runs even if the loop throws, so the broadcast held by goAsync is always
                // released.
                pendingResult.finish()
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val store = WidgetFavoriteStore(context)
        // Removes the stored per-widget settings of the removed widgets.
        appWidgetIds.forEach { store.clearWidgetConfig(it) }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val appContext = context.applicationContext
        // onEnabled fires when the first instance of this provider is added, so only one repeating
        // alarm is set up.
        WidgetAlarmScheduler.scheduleRefresh(
            context = appContext,
            providerClass = TeamLargeWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        val appContext = context.applicationContext
        WidgetAlarmScheduler.cancelRefresh(
            context = appContext,
            providerClass = TeamLargeWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE
        )
    }


        /** The alarm pass of onUpdate's load; it finishes the broadcast and arms the next alarm. */
    private suspend fun teamLargeRefresh(
        appContext: Context,
        appWidgetIds: IntArray,
        pendingResult: BroadcastReceiver.PendingResult,
        appWidgetManager: AppWidgetManager,
    ) = refreshFavoriteTeamWidgets(
        appContext, appWidgetIds, pendingResult, appWidgetManager, "TeamLarge", teamLargeWidgetItem().size,
        load = { appWidgetId -> loadFavoriteTeamLargeData(appContext, appWidgetId) },
        save = null,
        rearm = { WidgetAlarmScheduler.scheduleRefresh(appContext, TeamLargeWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE) },
    ) { appWidgetId, data, cachedStanding ->
        val standing = data?.standing ?: cachedStanding
        // Unlike onUpdate, the cache is read only when fresh data lacks drivers. Here
        // cachedStanding is non-null, so its teamId is used directly.
        val teamDrivers = data?.drivers?.takeIf { it.isNotEmpty() }
            ?: WidgetStandingsCache.loadTeamBattleDrivers(appContext, cachedStanding.teamId)
        val teamStandings = data?.standings?.takeIf { it.isNotEmpty() }
            ?: WidgetStandingsCache.loadConstructorsList(appContext)
        appWidgetManager.updateAppWidget(
            appWidgetId,
            GridOneWidgetRemoteViews.renderTeamLarge(appContext, standing, teamDrivers, teamStandings, appWidgetManager.getAppWidgetOptions(appWidgetId)),
        )
    }

    companion object {
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.TEAM_LARGE_REFRESH"
        /**
         * Used together with the action in both schedule and cancel, so both calls address the
         * same alarm.
         */
        private const val REFRESH_REQUEST_CODE = 4248

        /**
         * Lets other code trigger a refresh of these widgets through the scheduler, using this
         * provider's refresh action.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(
                context = context,
                providerClass = TeamLargeWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH
            )
        }

        fun hasInstalledWidgets(context: Context): Boolean =
            WidgetAlarmScheduler.hasInstalledWidgets(context, TeamLargeWidgetProvider::class.java)
    }
}
