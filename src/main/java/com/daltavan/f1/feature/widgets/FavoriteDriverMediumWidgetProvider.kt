/*
 * Runs the medium favorite-driver home screen widget. Each update first draws every widget from
 * cached standings, then loads fresh data in a coroutine on widgetUpdateScope and redraws. goAsync
 * keeps the broadcast alive until that coroutine calls finish. A repeating refresh uses a private
 * action that onReceive handles itself and that refreshFavoriteDriverMedium re-arms after each
 * pass. onEnabled and onDisabled start and stop that alarm, and onDeleted drops per-widget
 * settings.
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

class FavoriteDriverMediumWidgetProvider : AppWidgetProvider() {
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize or other options change re-runs the full onUpdate for just this widget, so it
        // gets the cached-then-fresh draw again.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Every intent goes through the scheduler helper first, including the standard widget
        // broadcasts, before the action is checked below.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context,
            intent,
            FavoriteDriverMediumWidgetProvider::class.java,
            ACTION_REFRESH
        )

        // Any intent other than the refresh action goes to AppWidgetProvider's own dispatch, which
        // calls onUpdate, onDeleted, onEnabled or onDisabled as the action requires.
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }
        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        // The ids come from the manager, not from the intent, so the refresh covers every widget
        // of this provider that is placed right now.
        val ids = appWidgetManager.getAppWidgetIds(
            ComponentName(appContext, FavoriteDriverMediumWidgetProvider::class.java)
        )
        Log.d("GridOneWidget", "FavoriteDriverMedium refresh action ids=${ids.joinToString()}")
        // With no widgets placed, the alarm is cancelled so it stops firing, and the method
        // returns before goAsync, so there is no pending result to finish.
        if (ids.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(
                appContext,
                FavoriteDriverMediumWidgetProvider::class.java,
                ACTION_REFRESH,
                REFRESH_REQUEST_CODE
            )
            return
        }
        val item = driverMediumWidgetItem()
        // When the locked path handles the widgets, the method returns before goAsync, so neither
        // the load nor the alarm re-arm in refreshFavoriteDriverMedium runs.
        if (updateLockedWidgetsIfNeeded(appWidgetManager, appContext, ids, item)) return
        // The pending result must be finished exactly once; refreshFavoriteDriverMedium does this
        // in its finally block.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            refreshFavoriteDriverMedium(appContext, ids, pendingResult, appWidgetManager, item)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d("GridOneWidget", "FavoriteDriverMedium onUpdate ids=${appWidgetIds.joinToString()}")
        val item = driverMediumWidgetItem()
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, item)) return
        val favoriteStore = WidgetFavoriteStore(context)
        // Render cached data right away, then refresh in the background.
        appWidgetIds.forEach { appWidgetId ->
            val cachedStanding = cachedFavoriteDriverStanding(context, appWidgetId)
            // Cached round sources are keyed by the cached standing's driverId, which is passed on
            // even when it is null.
            val cachedRoundSources = WidgetStandingsCache.loadDriverMediumRoundSources(context, cachedStanding?.driverId)
            // The round count falls back from the medium-specific value to the general one to 23,
            // and a value only counts if it is above zero. For example, medium 0 and general 24
            // gives 24, while both 0 gives 23.
            val cachedTotalRounds = WidgetStandingsCache.loadDriverMediumTotalRounds(context).takeIf { it > 0 }
                ?: WidgetStandingsCache.loadTotalRounds(context).takeIf { it > 0 }
                ?: 23
            updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, item) {
                GridOneWidgetRemoteViews.renderFavoriteDriverMedium(
                    context = context,
                    standing = cachedStanding,
                    roundSources = cachedRoundSources,
                    totalRounds = cachedTotalRounds
                )
            }
        }

        // This goAsync is separate from the one in onReceive. Only one of them runs for a given
        // broadcast, since the refresh action never reaches onUpdate.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                // Widgets showing the same driver share one load; failed loads are retried per widget.
                val loadedData = mutableMapOf<String?, FavoriteDriverMediumData?>()
                appWidgetIds.forEach { appWidgetId ->
                    val driverId = favoriteStore.loadDriverId(appWidgetId)
                    val cachedStanding = cachedFavoriteDriverStanding(context, appWidgetId)
                    val cachedRoundSources = WidgetStandingsCache.loadDriverMediumRoundSources(context, cachedStanding?.driverId)
                    val cachedTotalRounds = WidgetStandingsCache.loadDriverMediumTotalRounds(context).takeIf { it > 0 }
                        ?: WidgetStandingsCache.loadTotalRounds(context).takeIf { it > 0 }
                        ?: 23
                    // getOrPut treats a stored null as absent, so a failed load runs again for the
                    // next widget with that driverId. The load uses the first matching widget's
                    // id, and later widgets with the same driverId reuse its result. Widgets whose
                    // driverId is null share one key.
                    val data = loadedData.getOrPut(driverId) {
                        runCatching { loadFavoriteDriverMediumData(context, appWidgetId) }
                            .onFailure { throwable ->
                                Log.e("GridOneWidget", "FavoriteDriverMedium load favorite driver failed id=$appWidgetId", throwable)
                            }
                            .getOrNull()
                    }
                    data?.let {
                        // Fresh data is written to the shared driver-standing cache only for
                        // widgets that are not configured.
                        if (!favoriteStore.isWidgetConfigured(appWidgetId)) {
                            WidgetStandingsCache.saveDriverStanding(context, it.standing)
                        }
                        // Medium data is saved only when round sources are present, so an empty
                        // result does not overwrite cached rounds.
                        if (!it.roundSources.isNullOrEmpty()) {
                            WidgetStandingsCache.saveDriverMediumData(
                                context = context,
                                standing = it.standing,
                                roundSources = it.roundSources,
                                totalRounds = it.totalRounds
                            )
                        }
                    }
                    // Each field falls back on its own. If data loaded but its roundSources is
                    // null, the cached round sources are drawn next to the fresh standing.
                    val standing = data?.standing ?: cachedStanding
                    val roundSources = data?.roundSources ?: cachedRoundSources
                    val totalRounds = data?.totalRounds ?: cachedTotalRounds
                    // Each widget's redraw is wrapped on its own, so one failure is logged and the
                    // remaining widgets still update.
                    runCatching {
                        updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, item) {
                            GridOneWidgetRemoteViews.renderFavoriteDriverMedium(context, standing, roundSources, totalRounds)
                        }
                    }.onFailure { throwable ->
                        Log.e("GridOneWidget", "FavoriteDriverMedium update failed id=$appWidgetId", throwable)
                    }
                }
            } finally {
                // finish runs even if the loop throws, which releases the broadcast held by
                // goAsync.
                pendingResult.finish()
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val favoriteStore = WidgetFavoriteStore(context)
        // Removed widget ids have their stored favorite settings cleared, so those settings are
        // not left behind.
        appWidgetIds.forEach(favoriteStore::clearWidgetConfig)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // Runs when the first widget of this provider is placed, starting the refresh alarm with
        // the application context.
        WidgetAlarmScheduler.scheduleRefresh(
            context.applicationContext,
            FavoriteDriverMediumWidgetProvider::class.java,
            ACTION_REFRESH,
            REFRESH_REQUEST_CODE
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // Runs when the last widget is removed, cancelling the alarm that onEnabled and each
        // refresh armed.
        WidgetAlarmScheduler.cancelRefresh(
            context.applicationContext,
            FavoriteDriverMediumWidgetProvider::class.java,
            ACTION_REFRESH,
            REFRESH_REQUEST_CODE
        )
    }

    /** The refresh action's pass: the same load and render as onUpdate, then the next alarm. */
    private suspend fun refreshFavoriteDriverMedium(
        context: Context,
        appWidgetIds: IntArray,
        pendingResult: PendingResult,
        appWidgetManager: AppWidgetManager,
        item: WidgetPreviewItem,
    ) {
        val favoriteStore = WidgetFavoriteStore(context)
        try {
            val loadedData = mutableMapOf<String?, FavoriteDriverMediumData?>()
            appWidgetIds.forEach { appWidgetId ->
                val cachedStanding = cachedFavoriteDriverStanding(context, appWidgetId)
                val cachedRoundSources = WidgetStandingsCache.loadDriverMediumRoundSources(context, cachedStanding?.driverId)
                val cachedTotalRounds = WidgetStandingsCache.loadDriverMediumTotalRounds(context).takeIf { it > 0 }
                    ?: WidgetStandingsCache.loadTotalRounds(context).takeIf { it > 0 }
                    ?: 23
                // The driverId is read inline as the sharing key, with the same null-means-retry
                // behaviour as in onUpdate.
                val data = loadedData.getOrPut(favoriteStore.loadDriverId(appWidgetId)) {
                    runCatching { loadFavoriteDriverMediumData(context, appWidgetId) }
                        .onFailure { throwable ->
                            Log.e("GridOneWidget", "FavoriteDriverMedium load favorite driver failed id=$appWidgetId", throwable)
                        }
                        .getOrNull()
                }
                data?.let {
                    if (!favoriteStore.isWidgetConfigured(appWidgetId)) {
                        WidgetStandingsCache.saveDriverStanding(context, it.standing)
                    }
                    if (!it.roundSources.isNullOrEmpty()) {
                        WidgetStandingsCache.saveDriverMediumData(context, it.standing, it.roundSources, it.totalRounds)
                    }
                }
                runCatching {
                    updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, item) {
                        GridOneWidgetRemoteViews.renderFavoriteDriverMedium(
                            context,
                            data?.standing ?: cachedStanding,
                            data?.roundSources ?: cachedRoundSources,
                            data?.totalRounds ?: cachedTotalRounds,
                        )
                    }
                }.onFailure { throwable ->
                    Log.e("GridOneWidget", "FavoriteDriverMedium refresh failed id=$appWidgetId", throwable)
                }
            }
        } finally {
            // An exact alarm fires once, so each refresh arms the next one.
            WidgetAlarmScheduler.scheduleRefresh(context, FavoriteDriverMediumWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
            // finish comes after scheduling, so the next alarm is set before the broadcast is
            // released.
            pendingResult.finish()
        }
    }

    companion object {
        /**
         * This action is passed when scheduling and is matched in onReceive, so only this
         * provider's own alarm takes the refresh path.
         */
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.FAVORITE_DRIVER_MEDIUM_REFRESH"
        /**
         * The same code goes to every scheduleRefresh and cancelRefresh call in this class, which
         * keeps those calls paired.
         */
        private const val REFRESH_REQUEST_CODE = 4207

        /**
         * An entry point for other code to ask for a redraw through the scheduler helper, using
         * this provider's refresh action.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(
                context,
                FavoriteDriverMediumWidgetProvider::class.java,
                ACTION_REFRESH
            )
        }

        /**
         * Lets callers check whether any widget of this provider is placed before scheduling work
         * for it.
         */
        fun hasInstalledWidgets(context: Context): Boolean =
            WidgetAlarmScheduler.hasInstalledWidgets(context, FavoriteDriverMediumWidgetProvider::class.java)
    }
}
