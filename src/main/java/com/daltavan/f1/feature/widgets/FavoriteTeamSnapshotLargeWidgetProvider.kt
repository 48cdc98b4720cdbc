/*
 * Keeps the large favorite-team snapshot home-screen widget current. Each update first draws every
 * widget from cached standings, then a coroutine started under goAsync loads fresh team data, lays
 * any non-empty remote fields over the cached ones, and draws again. A repeating alarm sends a
 * custom refresh action through onReceive. onEnabled arms that alarm, while onDisabled and an
 * empty widget list cancel it. Removing widgets erases their saved per-widget settings.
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

class FavoriteTeamSnapshotLargeWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        Log.d(WIDGET_LOG_TAG, "FavoriteTeamSnapshotLarge onUpdate ids=${appWidgetIds.joinToString()}")
        val widgetItem = teamSnapshotLargeWidgetItem()
        // When the helper returns true, neither the cached nor the fresh render runs for any of
        // the given ids.
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, widgetItem)) {
            return
        }

        val store = WidgetFavoriteStore(context)

        // Builds views only from local caches, so the widget shows content before any network
        // work. A null cached standing is still passed on to the renderer.
        fun applyPreliminaryUpdate() {
            appWidgetIds.forEach { appWidgetId ->
                val cachedStanding = cachedFavoriteTeamStanding(context, appWidgetId)
                val teamDrivers = WidgetStandingsCache.loadTeamBattleDrivers(context, cachedStanding?.teamId)
                val constructors = WidgetStandingsCache.loadConstructorsList(context)
                val preliminary = GridOneWidgetRemoteViews.renderFavoriteTeamSnapshotLarge(
                    context = context,
                    standing = cachedStanding,
                    teamDrivers = teamDrivers,
                    constructors = constructors,
                )
                appWidgetManager.updateAppWidget(appWidgetId, preliminary)
            }
        }

        applyPreliminaryUpdate()

        // goAsync keeps the broadcast alive after onUpdate returns. The finally block below
        // finishes it exactly once, even if loading or rendering throws.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                val cachedByTeamId = mutableMapOf<String?, FavoriteTeamLargeData?>()

                // Widgets showing the same team share one load; a failed (null) load is retried.
                suspend fun load(teamId: String?, appWidgetId: Int): FavoriteTeamLargeData? {
                    // For example, if ids 5 and 7 both store team "x", the load for 5 fetches
                    // once, and 7 reuses that result even though it was loaded with id 5.
                    cachedByTeamId[teamId]?.let { return it }
                    // runCatching turns any thrown failure into a logged null, so a bad load
                    // leaves that widget on cached data and the loop goes on.
                    val loaded = runCatching { loadFavoriteTeamLargeData(context = context, appWidgetId = appWidgetId) }
                        .onFailure { throwable ->
                            Log.e(WIDGET_LOG_TAG, "FavoriteTeamSnapshotLarge load favorite team failed id=$appWidgetId", throwable)
                        }
                        .getOrNull()
                    cachedByTeamId[teamId] = loaded
                    return loaded
                }

                appWidgetIds.forEach { appWidgetId ->
                    val teamId = store.loadTeamId(appWidgetId)
                    // The cached values are the baseline, and remote data below only replaces them
                    // piece by piece.
                    var standing = cachedFavoriteTeamStanding(context, appWidgetId)
                    // The driver cache is looked up by the cached standing's team id, not by the
                    // store's teamId used as the load key.
                    var teamDrivers = WidgetStandingsCache.loadTeamBattleDrivers(context, standing?.teamId)
                    var constructors = WidgetStandingsCache.loadConstructorsList(context)

                    // A remote field wins only when it is non-null, and for lists also non-empty.
                    // An empty remote driver list keeps the cached drivers.
                    load(teamId, appWidgetId)?.let { remote ->
                        remote.standing?.let { standing = it }
                        remote.drivers?.takeIf { it.isNotEmpty() }?.let { teamDrivers = it }
                        remote.standings?.takeIf { it.isNotEmpty() }?.let { constructors = it }
                    }

                    // Wrapping each widget on its own means a failed render for one id does not
                    // skip the ids after it.
                    runCatching {
                        updateWidgetRespectingMembership(
                            appWidgetManager = appWidgetManager,
                            context = context,
                            appWidgetId = appWidgetId,
                            item = widgetItem,
                        ) {
                            GridOneWidgetRemoteViews.renderFavoriteTeamSnapshotLarge(
                                context = context,
                                standing = standing,
                                teamDrivers = teamDrivers,
                                constructors = constructors,
                            )
                        }
                    }.onFailure { throwable ->
                        Log.e(WIDGET_LOG_TAG, "FavoriteTeamSnapshotLarge update failed id=$appWidgetId", throwable)
                    }
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize or options change runs the whole two-pass update for that one widget, including
        // the remote load.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val store = WidgetFavoriteStore(context)
        // Clears stored settings per removed id, so a later widget that reuses an id starts
        // without old settings.
        appWidgetIds.forEach(store::clearWidgetConfig)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Every broadcast reaches the scheduler first, refresh actions included, before the action
        // is checked.
        WidgetAlarmScheduler.handleSystemBroadcast(context, intent, FavoriteTeamSnapshotLargeWidgetProvider::class.java, ACTION_REFRESH)
        if (intent.action != ACTION_REFRESH) {
            // Any non-refresh broadcast is handled by the base class, which sends the standard
            // widget callbacks such as onUpdate.
            super.onReceive(context, intent)
            return
        }

        val appContext = context.applicationContext
        val manager = AppWidgetManager.getInstance(appContext)
        val ids = manager.getAppWidgetIds(ComponentName(appContext, FavoriteTeamSnapshotLargeWidgetProvider::class.java))
        Log.d(WIDGET_LOG_TAG, "FavoriteTeamSnapshotLarge refresh action ids=${ids.joinToString()}")
        // With no widgets placed, the refresh alarm is cancelled instead of firing with nothing to
        // update.
        if (ids.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(appContext, FavoriteTeamSnapshotLargeWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
            return
        }
        val widgetItem = teamSnapshotLargeWidgetItem()
        // On this early return the refresh helper never runs, so its rearm step is skipped as
        // well.
        if (updateLockedWidgetsIfNeeded(manager, appContext, ids, widgetItem)) return

        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                refreshFavoriteTeamSnapshotLarge(appContext, ids, pendingResult, manager, widgetItem)
            } finally {
                pendingResult.finish()
            }
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetAlarmScheduler.scheduleRefresh(context.applicationContext, FavoriteTeamSnapshotLargeWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE, REFRESH_INTERVAL_MILLIS, REFRESH_INTERVAL_MILLIS)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler.cancelRefresh(context.applicationContext, FavoriteTeamSnapshotLargeWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
    }


        /** The alarm pass of onUpdate's load; onReceive finishes the broadcast, this arms the next alarm. */
    private suspend fun refreshFavoriteTeamSnapshotLarge(
        context: Context,
        appWidgetIds: IntArray,
        pendingResult: BroadcastReceiver.PendingResult,
        appWidgetManager: AppWidgetManager,
        widgetItem: WidgetPreviewItem,
    ) = refreshFavoriteTeamWidgets(
        context, appWidgetIds, null, appWidgetManager, "FavoriteTeamSnapshotLarge", null,
        load = { appWidgetId -> loadFavoriteTeamLargeData(context = context, appWidgetId = appWidgetId) },
        save = null,
        rearm = { WidgetAlarmScheduler.scheduleRefresh(context, FavoriteTeamSnapshotLargeWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE, REFRESH_INTERVAL_MILLIS, REFRESH_INTERVAL_MILLIS) },
    ) { appWidgetId, remote, cachedStanding ->
        val standing = remote?.standing ?: cachedStanding
        // Falls back to drivers cached for the cached standing's team, even when the remote
        // standing has replaced that standing.
        val teamDrivers = remote?.drivers?.takeIf { it.isNotEmpty() }
            ?: WidgetStandingsCache.loadTeamBattleDrivers(context, cachedStanding.teamId)
        // An empty or missing remote constructors list falls back to the cached constructors list.
        val constructors = remote?.standings?.takeIf { it.isNotEmpty() }
            ?: WidgetStandingsCache.loadConstructorsList(context)
        // The render goes through the same membership-aware helper as onUpdate, so both paths
        // treat widget membership the same way.
        updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, widgetItem) {
            GridOneWidgetRemoteViews.renderFavoriteTeamSnapshotLarge(context, standing, teamDrivers, constructors)
        }
    }

    companion object {
        private const val WIDGET_LOG_TAG = "GridOneWidget"
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.FAVORITE_TEAM_SNAPSHOT_LARGE_REFRESH"
        /**
         * The same value goes to every scheduleRefresh and cancelRefresh call in this class.
         */
        private const val REFRESH_REQUEST_CODE = 4222
        /**
         * 30 × 60 × 1000 = 1,800,000 ms, which is thirty minutes. It is used as both the first
         * delay and the repeat interval.
         */
        private const val REFRESH_INTERVAL_MILLIS = 30L * 60L * 1000L

        fun requestUpdate(context: Context) {
            // Gives the scheduler this provider and its refresh action, so other code can ask for
            // an update without knowing these constants.
            WidgetAlarmScheduler.requestUpdate(context, FavoriteTeamSnapshotLargeWidgetProvider::class.java, ACTION_REFRESH)
        }

        /**
         * Lets callers check whether any instance of this widget is placed before doing
         * widget-specific work.
         */
        fun hasInstalledWidgets(context: Context): Boolean =
            WidgetAlarmScheduler.hasInstalledWidgets(context, FavoriteTeamSnapshotLargeWidgetProvider::class.java)
    }
}
