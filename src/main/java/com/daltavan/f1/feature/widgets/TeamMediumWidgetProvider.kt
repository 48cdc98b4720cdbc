/*
 * Keeps the medium team widget current by rendering each instance from cached standings first,
 * then loading favorite-team data in the background and rendering again, using the cached values
 * when that load fails or finds nothing. A custom refresh broadcast renders every installed
 * instance again from the cache alone. WidgetAlarmScheduler runs that broadcast from when the
 * first instance is added until the last one is removed. A size change reruns onUpdate for that
 * single widget, and deleting a widget clears its stored configuration. When
 * updateLockedWidgetsIfNeeded returns true, both update paths stop early.
 */
package com.daltavan.f1.feature.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import kotlinx.coroutines.launch

class TeamMediumWidgetProvider : AppWidgetProvider() {
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Runs the full onUpdate for just this widget, so the layout is rendered again with the
        // new options that getAppWidgetOptions returns.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Every incoming broadcast, including the refresh action, is handed to
        // WidgetAlarmScheduler before this provider handles it.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context = context,
            intent = intent,
            providerClass = TeamMediumWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
        )
        // The default AppWidgetProvider dispatch does not handle this custom action. It renders
        // from cached standings only and never calls loadFavoriteTeamMediumData.
        if (intent.action == ACTION_REFRESH) {
            // The application context is used because the coroutine below keeps working after
            // onReceive returns.
            val appContext = context.applicationContext
            val manager = AppWidgetManager.getInstance(appContext)
            val ids = manager.getAppWidgetIds(ComponentName(appContext, TeamMediumWidgetProvider::class.java))
            Log.d("GridOneWidget", "TeamMedium refresh action ids=${ids.joinToString()}")
            // With no instances installed, the repeating refresh has no target, so it is cancelled
            // and nothing is rendered.
            if (ids.isEmpty()) {
                WidgetAlarmScheduler.cancelRefresh(
                    context = appContext,
                    providerClass = TeamMediumWidgetProvider::class.java,
                    refreshAction = ACTION_REFRESH,
                    requestCode = REFRESH_REQUEST_CODE,
                )
                return
            }
            if (updateLockedWidgetsIfNeeded(manager, appContext, ids, teamMediumWidgetItem())) return
            // goAsync keeps the broadcast alive past onReceive. finish sits in finally, so it is
            // released even if a render throws.
            val pendingResult = goAsync()
            widgetUpdateScope.launch {
                try {
                    // There is no per-widget runCatching here, so an exception for one id skips
                    // the remaining ids.
                    ids.forEach { id ->
                        val selectedConstructor = cachedFavoriteTeamStanding(appContext, id)
                        val ranking = WidgetStandingsCache.loadTeamBattleDrivers(appContext, selectedConstructor?.teamId)
                        updateWidgetRespectingMembership(manager, appContext, id, teamMediumWidgetItem()) {
                            GridOneWidgetRemoteViews.renderTeamMedium(
                                context = appContext,
                                standing = selectedConstructor,
                                ranking = ranking,
                                appWidgetOptions = manager.getAppWidgetOptions(id),
                            )
                        }
                    }
                } finally {
                    pendingResult.finish()
                }
            }
            // Returning here keeps super.onReceive from also processing the refresh action.
            return
        }
        // Other actions go to the standard dispatch, which calls onUpdate, onDeleted, onEnabled or
        // onDisabled.
        super.onReceive(context, intent)
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        Log.d("GridOneWidget", "TeamMedium onUpdate ids=${appWidgetIds.joinToString()}")
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, teamMediumWidgetItem())) return
        // The store is created outside the coroutine because the background pass below reuses it
        // for every id.
        val favoriteStore = WidgetFavoriteStore(context)
        // This synchronous pass shows cached content on each widget immediately, before the slower
        // background load finishes.
        appWidgetIds.forEach { appWidgetId ->
            appWidgetManager.updateAppWidget(
                appWidgetId,
                run {
                    val selectedConstructor = cachedFavoriteTeamStanding(context, appWidgetId)
                    val ranking = WidgetStandingsCache.loadTeamBattleDrivers(context, selectedConstructor?.teamId)
                    GridOneWidgetRemoteViews.renderTeamMedium(
                        context = context,
                        standing = selectedConstructor,
                        ranking = ranking,
                        appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId),
                    )
                },
                )
        }

        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                // Favorite team data is loaded once per team id and reused for widgets sharing it.
                val loadedTeamData = mutableMapOf<String?, FavoriteTeamMediumData?>()
                appWidgetIds.forEach { appWidgetId ->
                    val favoriteTeamId = favoriteStore.loadTeamId(appWidgetId)
                    val emptyStateConstructor = cachedFavoriteTeamStanding(context, appWidgetId)
                    val emptyStateRanking = WidgetStandingsCache.loadTeamBattleDrivers(context, emptyStateConstructor?.teamId)
                    // Results are keyed by team id. For ids [7, 9] with the same favorite, only
                    // widget 7 triggers loadFavoriteTeamMediumData, and 9 reuses its result. A
                    // failed load is stored as null, so it is not retried for other widgets with
                    // that key.
                    val loaded = loadedTeamData.getOrPut(favoriteTeamId) {
                        runCatching { loadFavoriteTeamMediumData(context, appWidgetId) }
                            .onFailure { error ->
                                Log.e("GridOneWidget", "TeamMedium load favorite team failed id=$appWidgetId", error)
                            }
                            .getOrNull()
                    }
                    // Only widgets without an explicit configuration write the freshly loaded
                    // standing back to the shared cache.
                    if (loaded != null && !favoriteStore.isWidgetConfigured(appWidgetId)) {
                        WidgetStandingsCache.saveConstructorStanding(context, loaded.standing)
                    }
                    val fallbackConstructor = loaded?.standing ?: emptyStateConstructor
                    // An empty driver list counts as missing, so a loaded team with no drivers
                    // still shows the cached ranking.
                    val fallbackRanking = loaded?.drivers?.takeIf { it.isNotEmpty() } ?: emptyStateRanking
                    // Each widget's render is wrapped separately, so one failure is logged and the
                    // loop continues with the next id.
                    runCatching {
                        updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, teamMediumWidgetItem()) {
                            GridOneWidgetRemoteViews.renderTeamMedium(
                                context = context,
                                standing = fallbackConstructor,
                                ranking = fallbackRanking,
                                appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId),
                            )
                        }
                    }.onFailure { error ->
                        Log.e("GridOneWidget", "TeamMedium update failed id=$appWidgetId", error)
                    }
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val favoriteStore = WidgetFavoriteStore(context)
        // Removes each deleted widget's favorite configuration from WidgetFavoriteStore.
        appWidgetIds.forEach(favoriteStore::clearWidgetConfig)
    }

    override fun onEnabled(context: Context) {
        // onEnabled fires when the first instance of this provider is added, which starts the
        // repeating refresh.
        super.onEnabled(context)
        val appContext = context.applicationContext
        WidgetAlarmScheduler.scheduleRefresh(
            context = appContext,
            providerClass = TeamMediumWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    override fun onDisabled(context: Context) {
        // onDisabled fires after the last instance is removed. The cancel uses the same action and
        // request code as the schedule call so that it matches the scheduled alarm.
        super.onDisabled(context)
        val appContext = context.applicationContext
        WidgetAlarmScheduler.cancelRefresh(
            context = appContext,
            providerClass = TeamMediumWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    companion object {
        /**
         * Scheduling, cancelling and handling must all use this same action string for the refresh
         * to be recognised.
         */
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.TEAM_MEDIUM_REFRESH"
        private const val REFRESH_REQUEST_CODE = 4210

        /**
         * Lets other code have WidgetAlarmScheduler trigger an update of this provider's widgets
         * using its refresh action.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(
                context = context,
                providerClass = TeamMediumWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
            )
        }

        /**
         * Asks WidgetAlarmScheduler whether any instance of this provider is currently installed.
         */
        fun hasInstalledWidgets(context: Context): Boolean =
            WidgetAlarmScheduler.hasInstalledWidgets(
                context = context,
                providerClass = TeamMediumWidgetProvider::class.java,
            )
    }
}
