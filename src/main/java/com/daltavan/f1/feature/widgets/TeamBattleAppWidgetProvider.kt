/*
 * Runs a home-screen widget that shows a team battle, meaning a constructor standing and its
 * drivers, in medium and large layouts. Every broadcast first goes to WidgetAlarmScheduler. The
 * custom refresh action re-renders all placed instances and reschedules the next alarm, and the
 * standard update and resize callbacks share the same render path. Rendering runs in
 * widgetUpdateScope while goAsync keeps the broadcast open, and results are pushed on the main
 * thread only if the widget still exists and its theme and lock state are unchanged.
 */
package com.daltavan.f1.feature.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.daltavan.f1.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TeamBattleAppWidgetProvider : AppWidgetProvider() {

    /**
     * The refresh action returns before super.onReceive, so the base class never dispatches it;
     * all other actions reach the usual AppWidgetProvider callbacks.
     */
    override fun onReceive(context: Context, intent: Intent) {
        WidgetAlarmScheduler.handleSystemBroadcast(
            context = context,
            intent = intent,
            providerClass = TeamBattleAppWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH
        )
        if (intent.action == ACTION_REFRESH) {
            val appContext = context.applicationContext
            val manager = AppWidgetManager.getInstance(appContext)
            val widgetIds = manager.getAppWidgetIds(ComponentName(appContext, TeamBattleAppWidgetProvider::class.java))
            // An alarm that fires with no placed instances cancels itself instead of rendering,
            // because rendering is what reschedules the next alarm.
            if (widgetIds.isEmpty()) {
                WidgetAlarmScheduler.cancelRefresh(
                    context = appContext,
                    providerClass = TeamBattleAppWidgetProvider::class.java,
                    refreshAction = ACTION_REFRESH,
                    requestCode = REFRESH_REQUEST_CODE
                )
                return
            }
            // Passing isAlarmRefresh = true makes the finally block schedule the next alarm, so
            // the repeating chain is only continued from alarm-driven refreshes.
            updateTeamBattleInternal(
                appContext = appContext,
                manager = manager,
                ids = widgetIds,
                isAlarmRefresh = true
            )
            return
        }
        super.onReceive(context, intent)
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        updateTeamBattleInternal(
            appContext = context.applicationContext,
            manager = appWidgetManager,
            ids = appWidgetIds,
            isAlarmRefresh = false
        )
    }

    /**
     * A resize changes the options bundle that responsiveWidgetViews uses to pick medium or large
     * views, so only the resized widget is re-rendered.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        updateTeamBattleInternal(
            appContext = context.applicationContext,
            manager = appWidgetManager,
            ids = intArrayOf(appWidgetId),
            isAlarmRefresh = false
        )
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Clears the stored configuration of each deleted widget id.
        WidgetFavoriteStore(context).let { store ->
            appWidgetIds.forEach(store::clearWidgetConfig)
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // onEnabled fires when the first instance is placed, so the refresh alarm starts then;
        // onDisabled below cancels it after the last one is removed.
        WidgetAlarmScheduler.scheduleRefresh(
            context = context.applicationContext,
            providerClass = TeamBattleAppWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler.cancelRefresh(
            context = context.applicationContext,
            providerClass = TeamBattleAppWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE
        )
    }

    /**
     * Renders and pushes views for every id in ids, either as the subscription gate or as themed
     * team-battle layouts, and finishes the pending broadcast result when the coroutine completes,
     * whether it succeeds, fails or is cancelled.
     */
    private fun updateTeamBattleInternal(
        appContext: Context,
        manager: AppWidgetManager,
        ids: IntArray,
        isAlarmRefresh: Boolean
    ) {
        val lockedItem = teamBattleMediumWidgetItem()
        // goAsync keeps the broadcast alive until the coroutine ends.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                // When locked, both sizes show the subscription gate and no team data is loaded.
                if (isLockedForCurrentMemberState(lockedItem, appContext)) {
                    val locked = GridOneWidgetRemoteViews.renderSubscriptionGate(appContext, WidgetPreviewSize.Medium)
                    val lockedLarge = GridOneWidgetRemoteViews.renderSubscriptionGate(appContext, WidgetPreviewSize.Large)
                    withContext(Dispatchers.Main.immediate) {
                        ids.forEach { appWidgetId ->
                            if (manager.getAppWidgetInfo(appWidgetId) != null && isLockedForCurrentMemberState(lockedItem, appContext)) {
                                manager.safeUpdateAppWidget(
                                    appWidgetId,
                                    responsiveWidgetViews(manager.getAppWidgetOptions(appWidgetId), null, locked, lockedLarge)
                                )
                            }
                        }
                    }
                    // Skips data loading; the finally block still runs, so an alarm refresh
                    // reschedules even while locked.
                    return@launch
                }

                val favoriteStore = WidgetFavoriteStore(appContext)
                // Loaded data is cached per configured team so widgets sharing a team load it once.
                val storedDataByTeamId = mutableMapOf<String?, FavoriteTeamBattleData?>()
                val largeDataByTeamId = mutableMapOf<String?, FavoriteTeamLargeData?>()
                ids.forEach { appWidgetId ->
                    val configuredTeamId = favoriteStore.loadTeamId(appWidgetId)
                    val localStanding = cachedFavoriteTeamStanding(appContext, appWidgetId)
                    val localDrivers = WidgetStandingsCache.loadTeamBattleDrivers(
                        context = appContext,
                        teamId = localStanding?.teamId
                    )
                    // Widgets with the same configured team reuse the first widget's loaded data.
                    // A load that throws becomes null, and because getOrPut treats a stored null
                    // as missing, the load is attempted again for the next widget with that team.
                    val storedData = storedDataByTeamId.getOrPut(configuredTeamId) {
                        runCatching { loadFavoriteTeamBattleData(appContext, appWidgetId) }
                            .getOrNull()
                    }
                    val largeData = largeDataByTeamId.getOrPut(configuredTeamId) {
                        runCatching { loadFavoriteTeamLargeData(appContext, appWidgetId) }
                            .getOrNull()
                    }
                    // Fallback order is stored data, then large data, then the local cache, then a
                    // default. For example, if both loads fail and no cached standing exists,
                    // defaultConstructorStanding(configuredTeamId) is used.
                    val standing = storedData?.standing
                        ?: largeData?.standing
                        ?: localStanding
                        ?: defaultConstructorStanding(configuredTeamId)
                    // A source counts only with at least two drivers. If stored data has one
                    // driver and large data has two, the large data's pair is used, and if no
                    // source qualifies, defaults are built from the chosen standing.
                    val drivers = storedData?.drivers?.takeIf { it.size >= 2 }
                        ?: largeData?.drivers?.takeIf { it.size >= 2 }
                        ?: localDrivers?.takeIf { it.size >= 2 }
                        ?: defaultTeamBattleDrivers(standing)
                    // An empty or missing standings list becomes a one-entry list holding this
                    // team's standing, so the large layout always gets at least one row.
                    val largeStandings = largeData?.standings
                        ?.takeIf { it.isNotEmpty() }
                        ?: listOf(standing)
                    val theme = favoriteStore.loadTeamBattleTheme(appWidgetId)
                    val options = manager.getAppWidgetOptions(appWidgetId)
                    val configIntent = widgetConfigPendingIntent(appContext, appWidgetId)
                    // The stored theme chooses between the helmet and default layouts, and each
                    // root view opens the configuration screen for this widget id.
                    val medium = if (theme == TeamBattleWidgetTheme.HELMET) {
                        GridOneWidgetRemoteViews.renderTeamBattleHelmetMedium(appContext, standing, drivers, options).apply {
                            setOnClickPendingIntent(R.id.team_battle_helmet_medium_root, configIntent)
                        }
                    } else {
                        GridOneWidgetRemoteViews.renderTeamBattleMedium(appContext, standing, drivers, options).apply {
                            setOnClickPendingIntent(R.id.team_battle_medium_root, configIntent)
                        }
                    }
                    val large = if (theme == TeamBattleWidgetTheme.HELMET) {
                        GridOneWidgetRemoteViews.renderTeamBattleHelmetLarge(appContext, standing, drivers, largeStandings, options).apply {
                            setOnClickPendingIntent(R.id.team_battle_helmet_large_root, configIntent)
                        }
                    } else {
                        GridOneWidgetRemoteViews.renderTeamBattleLarge(appContext, standing, drivers, largeStandings, options).apply {
                            setOnClickPendingIntent(R.id.team_battle_large_root, configIntent)
                        }
                    }
                    val views = responsiveWidgetViews(options, null, medium, large)
                    withContext(Dispatchers.Main.immediate) {
                        // The theme is reloaded so that views rendered with an old theme do not
                        // overwrite a theme chosen during rendering.
                        if (manager.getAppWidgetInfo(appWidgetId) != null &&
                            favoriteStore.loadTeamBattleTheme(appWidgetId) == theme &&
                            !isLockedForCurrentMemberState(lockedItem, appContext)
                        ) {
                            manager.safeUpdateAppWidget(appWidgetId, views)
                        }
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine actually cancels instead of being
                // logged as a failure; the finally block still runs.
                throw error
            } catch (error: Throwable) {
                Log.e("GridOneConsolidatedWidget", "Failed to update team battle widgets", error)
            } finally {
                // Rescheduling happens even after a failure, so a single bad refresh does not stop
                // later alarm refreshes.
                if (isAlarmRefresh) {
                    WidgetAlarmScheduler.scheduleRefresh(
                        context = appContext,
                        providerClass = TeamBattleAppWidgetProvider::class.java,
                        refreshAction = ACTION_REFRESH,
                        requestCode = REFRESH_REQUEST_CODE
                    )
                }
            }
        }.invokeOnCompletion { pendingResult?.finish() }
    }

    companion object {
        /**
         * Custom broadcast action that marks alarm-driven refreshes and is passed to the scheduler
         * for every schedule and cancel call.
         */
        const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.CONSOLIDATED_TEAM_BATTLE_REFRESH"
        /**
         * The same request code is used for scheduling and cancelling, so both calls refer to one
         * alarm.
         */
        private const val REFRESH_REQUEST_CODE = 4506

        /**
         * Lets other code ask the scheduler for a refresh of this provider's widgets without
         * holding a widget id.
         */
        fun requestUpdate(context: Context) = WidgetAlarmScheduler.requestUpdate(
            context = context,
            providerClass = TeamBattleAppWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH
        )
    }
}
