/*
 * Drives a home-screen widget that shows a driver ranking, rebuilding its views from cached
 * standings and from freshly loaded favorite-driver data. System updates and option changes go
 * through onUpdate, which first draws every instance from cache. It then reloads data on a
 * background coroutine and draws each instance again. A custom refresh broadcast runs that same
 * reload without the cached first pass. A repeating refresh is scheduled when the first instance
 * is enabled and cancelled when the last one is disabled, or when a refresh finds no instances
 * left.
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

class DriverRankingMediumWidgetProvider : AppWidgetProvider() {
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize or options change redraws only the affected instance, using both onUpdate
        // passes: the immediate cached draw and the background reload.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Every broadcast goes to the scheduler's handler first, before this method checks whether
        // the action is the refresh action.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context = context,
            intent = intent,
            providerClass = DriverRankingMediumWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH
        )
        // Any other action goes to the base class, which sends standard widget broadcasts on to
        // onUpdate, onDeleted, onEnabled and onDisabled.
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }

        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val componentName = ComponentName(appContext, DriverRankingMediumWidgetProvider::class.java)
        // These are the ids of all placed instances of this provider, not just the ones named in
        // the intent.
        val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)

        Log.d("GridOneWidget", "DriverRankingMedium refresh action ids=${appWidgetIds.joinToString()}")
        // With no instances placed, the repeating alarm is cancelled so it stops firing for a
        // widget that no longer exists.
        if (appWidgetIds.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(
                context = appContext,
                providerClass = DriverRankingMediumWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
                requestCode = REFRESH_REQUEST_CODE
            )
            return
        }
        // When the locked-widget helper reports true, this method returns at once and loads no
        // data.
        if (updateLockedWidgetsIfNeeded(appWidgetManager, appContext, appWidgetIds, driverRankingMediumWidgetItem())) return

        // goAsync keeps the broadcast alive while the coroutine runs, and the finally block must
        // call finish on every path, including failures.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                val favoriteStore = WidgetFavoriteStore(appContext)
                // Loads are cached by favorite driver id, with null as a valid key. If widgets 1
                // and 2 both store driver id "x", only the first triggers a load. A failed load
                // stores null, and getOrPut treats a null value as missing, so the next widget
                // with that id tries the load again.
                val cachedStandingsByDriverId = mutableMapOf<String?, DriverWithStandings?>()
                val defaultStandings = WidgetStandingsCache.loadDriversList(appContext)
                appWidgetIds.forEach { appWidgetId ->
                    val driverId = favoriteStore.loadDriverId(appWidgetId)
                    val driverWithStandings = cachedStandingsByDriverId.getOrPut(driverId) {
                        runCatching { loadFavoriteDriverWithStandings(appContext, appWidgetId) }
                            .onFailure { error ->
                                Log.e(
                                    "GridOneWidget",
                                    "DriverRankingMedium load failed id=$appWidgetId",
                                    error
                                )
                            }
                            .getOrNull()
                    }
                    // The single driver standing is written to cache only for widgets not marked
                    // as configured. The drivers list below is written whenever a load returns
                    // one.
                    driverWithStandings?.driver?.takeIf { favoriteStore.isWidgetConfigured(appWidgetId).not() }?.let { freshDriver ->
                        WidgetStandingsCache.saveDriverStanding(appContext, freshDriver)
                    }
                    driverWithStandings?.standings?.let { freshStandings ->
                        WidgetStandingsCache.saveDriversList(appContext, freshStandings)
                    }
                    // This cache read comes after the save above, so for an unconfigured widget it
                    // already holds the freshly loaded driver.
                    val driver = cachedFavoriteDriverStanding(appContext, appWidgetId)
                    // Each widget's update is wrapped on its own, so one failed render is logged
                    // and the loop goes on to the remaining ids.
                    runCatching {
                        updateWidgetRespectingMembership(appWidgetManager, appContext, appWidgetId, driverRankingMediumWidgetItem()) {
                            // Fresh data wins, with cache as the fallback. If the load failed, the
                            // widget shows the cached driver and the standings list read before
                            // the loop.
                            GridOneWidgetRemoteViews.renderDriverRankingMedium(
                                context = appContext,
                                driver = driverWithStandings?.driver ?: driver,
                                standings = driverWithStandings?.standings ?: defaultStandings
                            )
                        }
                    }.onFailure { error ->
                        Log.e("GridOneWidget", "DriverRankingMedium update failed id=$appWidgetId", error)
                    }
                }
            } finally {
                // Releasing the pending result ends the broadcast's extended lifetime.
                pendingResult.finish()
            }
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Log.d("GridOneWidget", "DriverRankingMedium onUpdate ids=${appWidgetIds.joinToString()}")
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, driverRankingMediumWidgetItem())) return
        WidgetFavoriteStore(context)
        val cachedStandings = WidgetStandingsCache.loadDriversList(context)
        // This synchronous pass draws every instance from cache, so each widget shows something
        // before the background reload finishes.
        appWidgetIds.forEach { appWidgetId ->
            val cachedDriver = cachedFavoriteDriverStanding(context, appWidgetId)
            appWidgetManager.updateAppWidget(
                appWidgetId,
                GridOneWidgetRemoteViews.renderDriverRankingMedium(
                    context = context,
                    driver = cachedDriver,
                    standings = cachedStandings
                )
            )
        }

        // From here the reload matches the refresh path, except it uses the context passed in
        // instead of the application context.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                val favoriteStore = WidgetFavoriteStore(context)
                val cachedStandingsByDriverId = mutableMapOf<String?, DriverWithStandings?>()
                val defaultStandings = WidgetStandingsCache.loadDriversList(context)
                appWidgetIds.forEach { appWidgetId ->
                    val driverId = favoriteStore.loadDriverId(appWidgetId)
                    val driverWithStandings = cachedStandingsByDriverId.getOrPut(driverId) {
                        runCatching { loadFavoriteDriverWithStandings(context, appWidgetId) }
                            .onFailure { error ->
                                Log.e(
                                    "GridOneWidget",
                                    "DriverRankingMedium load failed id=$appWidgetId",
                                    error
                                )
                            }
                            .getOrNull()
                    }
                    driverWithStandings?.driver?.takeIf { favoriteStore.isWidgetConfigured(appWidgetId).not() }?.let { freshDriver ->
                        WidgetStandingsCache.saveDriverStanding(context, freshDriver)
                    }
                    driverWithStandings?.standings?.let { freshStandings ->
                        WidgetStandingsCache.saveDriversList(context, freshStandings)
                    }
                    val driver = cachedFavoriteDriverStanding(context, appWidgetId)
                    runCatching {
                        updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, driverRankingMediumWidgetItem()) {
                            GridOneWidgetRemoteViews.renderDriverRankingMedium(
                                context = context,
                                driver = driverWithStandings?.driver ?: driver,
                                standings = driverWithStandings?.standings ?: defaultStandings
                            )
                        }
                    }.onFailure { error ->
                        Log.e("GridOneWidget", "DriverRankingMedium update failed id=$appWidgetId", error)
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
        // Removes the stored per-widget configuration for each deleted id.
        appWidgetIds.forEach(favoriteStore::clearWidgetConfig)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // Called when the first instance of this provider is placed. It starts the repeating
        // refresh broadcast.
        WidgetAlarmScheduler.scheduleRefresh(
            context = context.applicationContext,
            providerClass = DriverRankingMediumWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // Called when the last instance is removed. It cancels the same action and request code
        // that onEnabled scheduled.
        WidgetAlarmScheduler.cancelRefresh(
            context = context.applicationContext,
            providerClass = DriverRankingMediumWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE
        )
    }

    companion object {
        /**
         * The refresh action is the marker onReceive uses to tell this provider's refresh
         * broadcasts apart from standard widget broadcasts.
         */
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.DRIVER_RANKING_MEDIUM_REFRESH"
        /**
         * Both scheduleRefresh and cancelRefresh receive this value, so it must stay the same in
         * both calls for cancelling to match scheduling.
         */
        private const val REFRESH_REQUEST_CODE = 4214

        /**
         * Lets other code ask for a refresh, handing the scheduler this provider's class and
         * refresh action.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(
                context = context,
                providerClass = DriverRankingMediumWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH
            )
        }

        /**
         * Reports whether any instance of this provider is placed, as the scheduler decides from
         * the provider class.
         */
        fun hasInstalledWidgets(context: Context): Boolean = WidgetAlarmScheduler.hasInstalledWidgets(
            context = context,
            providerClass = DriverRankingMediumWidgetProvider::class.java
        )
    }
}
