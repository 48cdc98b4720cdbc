/*
 * Renders and refreshes the favorite-team home-screen widgets, for system widget callbacks and for
 * a private refresh broadcast driven by an alarm. Every refresh path ends in updateTeamsInternal.
 * It holds the broadcast open with goAsync, loads team data off the main thread, and builds views
 * for the widget's stored theme. It then re-checks the widget's stored state on the main thread
 * before pushing those views. WidgetAlarmScheduler schedules the alarm when the first widget is
 * enabled, cancels it when the last is disabled or none remain, and reschedules it after each
 * alarm-driven refresh.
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
import com.daltavan.f1.util.GridOnePreferences
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FavoriteTeamAppWidgetProvider : AppWidgetProvider() {
    override fun onReceive(context: Context, intent: Intent) {
        // Every incoming broadcast is first passed to the scheduler's system-broadcast handling,
        // before the refresh action is told apart from the standard widget actions.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context = context,
            intent = intent,
            providerClass = FavoriteTeamAppWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH
        )
        // Any action other than the private refresh goes to the base class, which dispatches it to
        // onUpdate, onDeleted, onEnabled and the other callbacks below.
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }
        val appContext = context.applicationContext
        val manager = AppWidgetManager.getInstance(appContext)
        val ids = manager.getAppWidgetIds(
            ComponentName(appContext, FavoriteTeamAppWidgetProvider::class.java)
        )
        // A refresh alarm that fires with no placed widgets cancels itself, so it does not keep
        // waking the app for nothing.
        if (ids.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(
                appContext,
                FavoriteTeamAppWidgetProvider::class.java,
                ACTION_REFRESH,
                REFRESH_REQUEST_CODE
            )
            return
        }
        updateTeamsInternal(appContext, manager, ids, isAlarmRefresh = true)
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // These are user- or system-triggered updates, so isAlarmRefresh is false and the finally
        // block does not reschedule the alarm.
        updateTeamsInternal(context.applicationContext, appWidgetManager, appWidgetIds, isAlarmRefresh = false)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Only the resized widget is re-rendered, so responsiveWidgetViews can pick layouts from
        // its new options.
        updateTeamsInternal(
            context.applicationContext,
            appWidgetManager,
            intArrayOf(appWidgetId),
            isAlarmRefresh = false
        )
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Per-widget theme and team settings are cleared for each removed id, so a reused id
        // starts without old config.
        WidgetFavoriteStore(context).let { appWidgetIds.forEach(it::clearWidgetConfig) }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // Schedule and cancel pass the same class, action and request code, which lets onDisabled
        // and the empty-ids path cancel exactly this alarm.
        WidgetAlarmScheduler.scheduleRefresh(
            context.applicationContext,
            FavoriteTeamAppWidgetProvider::class.java,
            ACTION_REFRESH,
            REFRESH_REQUEST_CODE
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler.cancelRefresh(
            context.applicationContext,
            FavoriteTeamAppWidgetProvider::class.java,
            ACTION_REFRESH,
            REFRESH_REQUEST_CODE
        )
    }

    private fun updateTeamsInternal(
        appContext: Context,
        manager: AppWidgetManager,
        ids: IntArray,
        isAlarmRefresh: Boolean,
    ) {
        val store = WidgetFavoriteStore(appContext)
        // goAsync keeps the broadcast alive until the coroutine ends.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                // Only the ids returned by updateThemeGates are rendered. It receives a per-widget
                // check of whether the stored theme needs membership.
                manager.updateThemeGates(appContext, ids) { appWidgetId ->
                    store.loadTeamTheme(appWidgetId).requiresMembership
                }.forEach { appWidgetId ->
                    val theme = store.loadTeamTheme(appWidgetId)
                    val teamId = store.loadTeamId(appWidgetId)
                    val isFlame = theme == TeamWidgetTheme.FLAME
                    // Each load is wrapped in runCatching, so a failed fetch becomes null and the
                    // fallbacks below take over instead of aborting the loop.
                    val apiData = runCatching { loadFavoriteTeamLargeData(appContext, appWidgetId) }.getOrNull()
                    // The FLAME renderer never uses medium or battle data, so those two loads are
                    // skipped for that theme.
                    val apiMediumData = if (isFlame) {
                        null
                    } else {
                        runCatching { loadFavoriteTeamMediumData(appContext, appWidgetId) }.getOrNull()
                    }
                    val apiBattleData = if (isFlame) {
                        null
                    } else {
                        runCatching { loadFavoriteTeamBattleData(appContext, appWidgetId) }.getOrNull()
                    }
                    // Standing is taken from medium data, then large data, then the cached
                    // standing. For example, with the medium fetch failing but the large fetch
                    // succeeding, the large standing is used.
                    val standing = apiMediumData?.standing
                        ?: apiData?.standing
                        ?: cachedFavoriteTeamStanding(appContext, appWidgetId)
                    // Drivers fall back the same way, ending in an empty list if all three sources
                    // are null.
                    val drivers = apiMediumData?.drivers ?: apiData?.drivers ?: apiBattleData?.drivers.orEmpty()
                    val standings = apiData?.standings.orEmpty()
                    val options = manager.getAppWidgetOptions(appWidgetId)
                    val openApp = widgetConfigPendingIntent(appContext, appWidgetId)
                    val views = when (theme) {
                        // FLAME is the only theme with a fallback for a null standing: it builds a
                        // default from the stored team id. Empty standings are replaced by the
                        // cached constructors list.
                        TeamWidgetTheme.FLAME -> TeamFlameWidgetRenderer.render(
                            context = appContext,
                            appWidgetId = appWidgetId,
                            team = standing ?: defaultConstructorStanding(teamId),
                            drivers = drivers,
                            standings = standings.ifEmpty {
                                WidgetStandingsCache.loadConstructorsList(appContext)
                            },
                            options = options,
                        )
                        TeamWidgetTheme.GRAFFITI -> {
                            val small = GridOneWidgetRemoteViews.renderTeamSmall(
                                appContext,
                                standing
                            ).apply {
                                setOnClickPendingIntent(R.id.favorite_team_small_root, openApp)
                            }
                            val medium = GridOneWidgetRemoteViews.renderTeamMedium(
                                appContext,
                                standing,
                                drivers,
                                apiMediumData?.roundSources,
                                null,
                                totalRounds = apiMediumData?.totalRounds ?: 24
                            ).apply {
                                setOnClickPendingIntent(R.id.team_medium_root, openApp)
                            }
                            val large = GridOneWidgetRemoteViews.renderTeamLarge(
                                appContext,
                                standing,
                                drivers,
                                standings
                            ).apply {
                                setOnClickPendingIntent(R.id.team_large_root, openApp)
                            }
                            // Each non-FLAME theme builds small, medium and large views with their
                            // own root click targets, and lets responsiveWidgetViews choose by the
                            // widget's options.
                            responsiveWidgetViews(options, small, medium, large)
                        }
                        TeamWidgetTheme.CLASSIC -> {
                            val small = GridOneWidgetRemoteViews.renderFavoriteTeamClassicSmall(
                                appContext,
                                standing
                            ).apply {
                                setOnClickPendingIntent(R.id.favorite_team_classic_small_root, openApp)
                            }
                            val medium = GridOneWidgetRemoteViews.renderFavoriteTeamClassicMedium(
                                appContext,
                                standing,
                                drivers
                            ).apply {
                                setOnClickPendingIntent(R.id.favorite_team_classic_medium_root, openApp)
                            }
                            val large = GridOneWidgetRemoteViews.renderFavoriteTeamClassicLarge(
                                appContext,
                                standing,
                                drivers,
                                standings
                            ).apply {
                                setOnClickPendingIntent(R.id.favorite_team_classic_large_root, openApp)
                            }
                            responsiveWidgetViews(options, small, medium, large)
                        }
                        TeamWidgetTheme.GRADIENT -> {
                            val small = GridOneWidgetRemoteViews.renderFavoriteTeamSnapshotSmall(
                                appContext,
                                standing,
                                drivers
                            ).apply { setOnClickPendingIntent(R.id.favorite_team_snapshot_root, openApp) }
                            val medium = GridOneWidgetRemoteViews.renderFavoriteTeamSnapshotMedium(
                                appContext,
                                standing,
                                drivers
                            ).apply { setOnClickPendingIntent(R.id.favorite_team_snapshot_medium_root, openApp) }
                            val large = GridOneWidgetRemoteViews.renderFavoriteTeamSnapshotLarge(
                                appContext,
                                standing,
                                drivers,
                                standings
                            ).apply { setOnClickPendingIntent(R.id.favorite_team_snapshot_large_root, openApp) }
                            responsiveWidgetViews(options, small, medium, large)
                        }
                    }
                    // Loading can take long, so the widget is re-checked on the main thread right
                    // before pushing. It must still exist, keep the same theme and team, and not
                    // be gated by current membership. Otherwise stale views would overwrite the
                    // newer config.
                    withContext(Dispatchers.Main.immediate) {
                        // Skip the update if the widget was removed, reconfigured or is now gated.
                        if (
                            manager.getAppWidgetInfo(appWidgetId) != null &&
                            store.loadTeamTheme(appWidgetId) == theme &&
                            store.loadTeamId(appWidgetId) == teamId &&
                            !shouldGateWidgetTheme(
                                theme.requiresMembership,
                                GridOnePreferences.hasActiveMemberAccess(appContext)
                            )
                        ) {
                            manager.safeUpdateAppWidget(appWidgetId, views)
                        }
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine still ends as cancelled instead of
                // being logged as a failure.
                throw error
            } catch (error: Throwable) {
                Log.e("GridOneConsolidatedWidget", "Failed to update favorite team widgets", error)
            } finally {
                // Only alarm-driven refreshes reschedule the next alarm, and they do so whether
                // the update succeeded or threw.
                if (isAlarmRefresh) {
                    WidgetAlarmScheduler.scheduleRefresh(
                        appContext,
                        FavoriteTeamAppWidgetProvider::class.java,
                        ACTION_REFRESH,
                        REFRESH_REQUEST_CODE
                    )
                }
            }
        }.invokeOnCompletion { pendingResult?.finish() }
    }

    companion object {
        const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.CONSOLIDATED_TEAM_REFRESH"
        private const val REFRESH_REQUEST_CODE = 4502

        /**
         * Asks the scheduler to trigger an update through this provider's refresh action, for
         * callers outside the widget lifecycle.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(
                context,
                FavoriteTeamAppWidgetProvider::class.java,
                ACTION_REFRESH
            )
        }
    }
}
