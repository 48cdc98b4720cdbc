/*
 * Keeps the large driver-standings home-screen widget drawn and refreshed. onUpdate first renders
 * each requested widget from cached driver and standings data. It then uses goAsync and a
 * coroutine to load the favourite driver with standings per widget, writes the results back to
 * WidgetStandingsCache and redraws. A custom refresh broadcast runs the same load path for every
 * placed widget. Its alarm is scheduled in onEnabled and cancelled in onDisabled or when no
 * widgets remain. When updateLockedWidgetsIfNeeded returns true, both paths stop before any
 * loading.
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

class DriverStandingsLargeWidgetProvider : AppWidgetProvider() {

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Re-running onUpdate for just this id redraws it, and the render reads the new options
        // through getAppWidgetOptions.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Every broadcast reaches the scheduler helper before the action check, so system
        // broadcasts are seen even though they then go on to super.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context = context,
            intent = intent,
            providerClass = DriverStandingsLargeWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
        )
        if (intent.action != ACTION_REFRESH) {
            // The base AppWidgetProvider turns standard widget broadcasts into onUpdate,
            // onDeleted, onEnabled and onDisabled calls.
            super.onReceive(context, intent)
            return
        }

        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(appContext, DriverStandingsLargeWidgetProvider::class.java),
        )
        Log.d("GridOneWidget", "DriverStandingsLarge refresh action ids=${appWidgetIds.joinToString()}")
        if (appWidgetIds.isEmpty()) {
            // No placed widgets remain, so the alarm is cancelled with the same action and request
            // code that onEnabled scheduled it with.
            WidgetAlarmScheduler.cancelRefresh(
                context = appContext,
                providerClass = DriverStandingsLargeWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
                requestCode = REFRESH_REQUEST_CODE,
            )
            return
        }
        if (updateLockedWidgetsIfNeeded(
                appWidgetManager = appWidgetManager,
                context = appContext,
                appWidgetIds = appWidgetIds,
                item = driverStandingsLargeWidgetItem(),
            )
        ) return

        // The broadcast stays active until pendingResult.finish(), which the finally block calls
        // even if the loop throws.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                val store = WidgetFavoriteStore(appContext)
                // Results are memoised by favourite driver id, null included. For ids 5, 6 and 7
                // with driver ids "a", "a" and null, only two loads run, and widget 6 reuses
                // widget 5's result. A failed load caches null, so its id is not retried in this
                // pass.
                val loadedByDriver = mutableMapOf<String?, DriverWithStandings?>()
                // This is read once before the loop, so standings saved for one widget are not
                // used as fallback for later widgets in the same pass.
                val fallbackStandings = WidgetStandingsCache.loadDriversList(appContext)
                appWidgetIds.forEach { appWidgetId ->
                    val driverId = store.loadDriverId(appWidgetId)
                    val favoriteDriver = loadedByDriver.getOrPut(driverId) {
                        try {
                            loadFavoriteDriverWithStandings(appContext, appWidgetId)
                        } catch (error: Throwable) {
                            Log.e("GridOneWidget", "DriverStandingsLarge load failed id=$appWidgetId", error)
                            null
                        }
                    }
                    // The loaded driver is written to the single-driver cache only when the store
                    // reports this widget as not configured.
                    if (favoriteDriver?.driver != null && !store.isWidgetConfigured(appWidgetId)) {
                        WidgetStandingsCache.saveDriverStanding(appContext, favoriteDriver.driver)
                    }
                    favoriteDriver?.standings?.let { standings ->
                        WidgetStandingsCache.saveDriversList(appContext, standings)
                    }
                    // This is read after the possible save above, so it can already hold the
                    // driver just stored.
                    val cachedDriver = cachedFavoriteDriverStanding(appContext, appWidgetId)
                    try {
                        updateWidgetRespectingMembership(appWidgetManager, context = appContext,
                            appWidgetId = appWidgetId,
                            item = driverStandingsLargeWidgetItem(),
                        ) {
                            // Each part falls back separately: fresh driver else cached driver,
                            // and fresh standings else the list read before the loop.
                            GridOneWidgetRemoteViews.renderDriverStandingsLarge(
                                context = appContext,
                                driver = favoriteDriver?.driver ?: cachedDriver,
                                standings = favoriteDriver?.standings ?: fallbackStandings,
                                options = appWidgetManager.getAppWidgetOptions(appWidgetId),
                            )
                        }
                    } catch (error: Throwable) {
                        // Failures are caught per widget, so one broken widget does not stop the
                        // others from updating.
                        Log.e("GridOneWidget", "DriverStandingsLarge update failed id=$appWidgetId", error)
                    }
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    /**
     * The update runs in two phases: an immediate draw from cached data on the calling thread,
     * then an asynchronous load that redraws with fresh data.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d("GridOneWidget", "DriverStandingsLarge onUpdate ids=${appWidgetIds.joinToString()}")
        if (updateLockedWidgetsIfNeeded(
                appWidgetManager = appWidgetManager,
                context = context,
                appWidgetIds = appWidgetIds,
                item = driverStandingsLargeWidgetItem(),
            )
        ) return

        WidgetFavoriteStore(context)
        // Only cached values are used here, so the widgets show content before any loading
        // finishes.
        val fallbackStandings = WidgetStandingsCache.loadDriversList(context)
        appWidgetIds.forEach { appWidgetId ->
            val cachedDriver = cachedFavoriteDriverStanding(context, appWidgetId)
            appWidgetManager.updateAppWidget(
                appWidgetId,
                GridOneWidgetRemoteViews.renderDriverStandingsLarge(
                    context = context,
                    driver = cachedDriver,
                    standings = fallbackStandings,
                    options = appWidgetManager.getAppWidgetOptions(appWidgetId),
                ),
            )
        }

        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                val favoriteStore = WidgetFavoriteStore(context)
                val loadedByDriver = mutableMapOf<String?, DriverWithStandings?>()
                // This is read again inside the coroutine because it may have changed since the
                // synchronous draw above.
                val currentFallbackStandings = WidgetStandingsCache.loadDriversList(context)
                val item = driverStandingsLargeWidgetItem()
                appWidgetIds.forEach { appWidgetId ->
                    val favoriteDriverId = favoriteStore.loadDriverId(appWidgetId)
                    val favoriteDriver = loadedByDriver.getOrPut(favoriteDriverId) {
                        try {
                            loadFavoriteDriverWithStandings(context, appWidgetId)
                        } catch (error: Throwable) {
                            Log.e("GridOneWidget", "DriverStandingsLarge load failed id=$appWidgetId", error)
                            null
                        }
                    }
                    // This uses the same configured-check and cache writes as the refresh path in
                    // onReceive, so both paths leave the caches in the same state.
                    if (favoriteDriver?.driver != null && !favoriteStore.isWidgetConfigured(appWidgetId)) {
                        WidgetStandingsCache.saveDriverStanding(context, favoriteDriver.driver)
                    }
                    favoriteDriver?.standings?.let { standings ->
                        WidgetStandingsCache.saveDriversList(context, standings)
                    }
                    val cachedDriver = cachedFavoriteDriverStanding(context, appWidgetId)
                    try {
                        updateWidgetRespectingMembership(appWidgetManager, context = context,
                            appWidgetId = appWidgetId,
                            item = item,
                        ) {
                            GridOneWidgetRemoteViews.renderDriverStandingsLarge(
                                context = context,
                                driver = favoriteDriver?.driver ?: cachedDriver,
                                standings = favoriteDriver?.standings ?: currentFallbackStandings,
                                options = appWidgetManager.getAppWidgetOptions(appWidgetId),
                            )
                        }
                    } catch (error: Throwable) {
                        Log.e("GridOneWidget", "DriverStandingsLarge update failed id=$appWidgetId", error)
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
        // Stored configuration is dropped for each removed widget id.
        appWidgetIds.forEach { appWidgetId ->
            favoriteStore.clearWidgetConfig(appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // The refresh alarm is set up on the application context, using the action and request
        // code that onDisabled and the empty-id case in onReceive cancel with.
        WidgetAlarmScheduler.scheduleRefresh(
            context = context.applicationContext,
            providerClass = DriverStandingsLargeWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler.cancelRefresh(
            context = context.applicationContext,
            providerClass = DriverStandingsLargeWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    companion object {
        /**
         * Refresh broadcasts carry this action. onReceive runs its own load only for it and hands
         * every other action to super.
         */
        private const val ACTION_REFRESH =
            "com.daltavan.f1.feature.widgets.DRIVER_STANDINGS_LARGE_REFRESH"
        /**
         * This is shared by scheduleRefresh and both cancelRefresh calls so that each targets the
         * same scheduled refresh.
         */
        private const val REFRESH_REQUEST_CODE = 4222

        /**
         * The trigger is handed to WidgetAlarmScheduler with this provider's class and refresh
         * action.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(
                context = context,
                providerClass = DriverStandingsLargeWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
            )
        }

        fun hasInstalledWidgets(context: Context): Boolean {
            // The check is delegated to WidgetAlarmScheduler with this provider's class.
            return WidgetAlarmScheduler.hasInstalledWidgets(
                context,
                DriverStandingsLargeWidgetProvider::class.java,
            )
        }
    }
}
