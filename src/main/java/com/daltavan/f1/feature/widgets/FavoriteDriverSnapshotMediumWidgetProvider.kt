/*
 * Keeps a favorite-driver standing widget current. A repeating 30-minute alarm is armed when the
 * first instance is added and cancelled when the last is removed. Refresh broadcasts and system
 * updates both draw the widget from cached standings, then load fresh data on widgetUpdateScope
 * while goAsync keeps the broadcast alive. When updateLockedWidgetsIfNeeded returns true, handling
 * stops before any load. Each instance's configuration lives in WidgetFavoriteStore, which
 * onDeleted clears for removed ids.
 */
package com.daltavan.f1.feature.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.daltavan.f1.data.repository.DriverStanding
import kotlinx.coroutines.launch

class FavoriteDriverSnapshotMediumWidgetProvider : AppWidgetProvider() {
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // The initial delay equals the interval, so the first alarm fires 30 minutes after
        // enabling rather than at once; the system's first onUpdate covers the initial render.
        WidgetAlarmScheduler.scheduleRefresh(
            context = context.applicationContext,
            providerClass = FavoriteDriverSnapshotMediumWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
            initialDelayMillis = REFRESH_INTERVAL_MILLIS,
            intervalMillis = REFRESH_INTERVAL_MILLIS,
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler.cancelRefresh(
            context = context.applicationContext,
            providerClass = FavoriteDriverSnapshotMediumWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val store = WidgetFavoriteStore(context)
        // Drops each removed instance's stored configuration from WidgetFavoriteStore.
        appWidgetIds.forEach(store::clearWidgetConfig)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize or other options change reruns the full update path for this single instance,
        // including the background load.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Every broadcast reaches handleSystemBroadcast first, whatever its action, before the
        // refresh check below.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context = context,
            intent = intent,
            providerClass = FavoriteDriverSnapshotMediumWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
        )
        // Any other action goes to AppWidgetProvider's own dispatch, which calls onUpdate,
        // onDeleted, onEnabled and the rest.
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }

        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val ids = appWidgetManager.getAppWidgetIds(
            ComponentName(appContext, FavoriteDriverSnapshotMediumWidgetProvider::class.java),
        )
        Log.d("GridOneWidget", "FavoriteDriverSnapshotMedium refresh action ids=${ids.joinToString()}")
        // With no instances left on the home screen, the alarm is cancelled so it stops firing for
        // nothing.
        if (ids.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(
                context = appContext,
                providerClass = FavoriteDriverSnapshotMediumWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
                requestCode = REFRESH_REQUEST_CODE,
            )
            return
        }

        if (updateLockedWidgetsIfNeeded(
                appWidgetManager = appWidgetManager,
                context = appContext,
                appWidgetIds = ids,
                item = driverSnapshotMediumWidgetItem(),
            )
        ) {
            return
        }

        // goAsync lets work outlive this method's return; finish sits in finally so it runs even
        // if a load or update throws.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                ids.forEach { appWidgetId ->
                    val standing = runCatching { loadFavoriteDriverStanding(appContext, appWidgetId) }
                        .getOrNull() ?: cachedFavoriteDriverStanding(appContext, appWidgetId)
                    // The standing is null when the load fails and no cached value exists, and the
                    // renderer receives that null.
                    appWidgetManager.updateAppWidget(
                        appWidgetId,
                        GridOneWidgetRemoteViews.renderFavoriteDriverSnapshotMedium(appContext, standing),
                    )
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d("GridOneWidget", "FavoriteDriverSnapshotMedium onUpdate ids=${appWidgetIds.joinToString()}")
        val widgetItem = driverSnapshotMediumWidgetItem()
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, widgetItem)) return

        // The store is created here and reused inside the coroutine for each id.
        val store = WidgetFavoriteStore(context)
        appWidgetIds.forEach { appWidgetId ->
            val cachedStanding = cachedFavoriteDriverStanding(context, appWidgetId)
            // This synchronous pass draws cached data at once, so each widget shows something
            // before the slower load finishes.
            appWidgetManager.updateAppWidget(
                appWidgetId,
                GridOneWidgetRemoteViews.renderFavoriteDriverSnapshotMedium(context, cachedStanding),
            )
        }

        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                // Widgets sharing the same favorite driver reuse a single load.
                val loadedByDriverId = mutableMapOf<String?, DriverStanding?>()
                appWidgetIds.forEach { appWidgetId ->
                    val driverId = store.loadDriverId(appWidgetId)
                    val cachedStanding = cachedFavoriteDriverStanding(context, appWidgetId)
                    // getOrPut reruns the lambda when the stored value is null, so a failed load
                    // is retried for the next widget with the same driver id; a successful one is
                    // reused. For example, with two widgets on driver "x", one success means one
                    // load, while a failure means two. Unconfigured widgets share the null key.
                    val standing = loadedByDriverId.getOrPut(driverId) {
                        runCatching { loadFavoriteDriverStanding(context, appWidgetId) }
                            .onFailure {
                                Log.e(
                                    "GridOneWidget",
                                    "FavoriteDriverSnapshotMedium load favorite driver failed id=$appWidgetId",
                                    it,
                                )
                            }
                            .getOrNull()
                    }
                    // Only a freshly loaded standing for an unconfigured widget is written to
                    // WidgetStandingsCache.
                    if (standing != null && !store.isWidgetConfigured(appWidgetId)) {
                        WidgetStandingsCache.saveDriverStanding(context, standing)
                    }
                    // Each widget's update is wrapped separately, so one failure is logged and the
                    // loop goes on to the remaining ids.
                    runCatching {
                        updateWidgetRespectingMembership(
                            appWidgetManager = appWidgetManager,
                            context = context,
                            appWidgetId = appWidgetId,
                            item = widgetItem,
                        ) {
                            GridOneWidgetRemoteViews.renderFavoriteDriverSnapshotMedium(
                                context,
                                standing ?: cachedStanding,
                            )
                        }
                    }.onFailure {
                        Log.e("GridOneWidget", "FavoriteDriverSnapshotMedium update failed id=$appWidgetId", it)
                    }
                }
            } finally {
                // Must run once the loop finishes, or the pending broadcast is never completed.
                pendingResult.finish()
            }
        }
    }

    companion object {
        private const val ACTION_REFRESH =
            "com.daltavan.f1.feature.widgets.FAVORITE_DRIVER_SNAPSHOT_MEDIUM_REFRESH"
        /**
         * 30 × 60 × 1000 = 1,800,000 ms, which is 30 minutes, used as both the first delay and the
         * repeat interval.
         */
        private const val REFRESH_INTERVAL_MILLIS = 30 * 60 * 1000L
        /**
         * Scheduling and cancelling pass the same request code and action, so cancelRefresh
         * targets the alarm that scheduleRefresh set.
         */
        private const val REFRESH_REQUEST_CODE = 4220

        /**
         * Lets other code ask for a refresh of this widget type through WidgetAlarmScheduler,
         * using this provider's refresh action.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(
                context = context,
                providerClass = FavoriteDriverSnapshotMediumWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
            )
        }

        /**
         * Other code can check this before requesting an update.
         */
        fun hasInstalledWidgets(context: Context): Boolean =
            WidgetAlarmScheduler.hasInstalledWidgets(context, FavoriteDriverSnapshotMediumWidgetProvider::class.java)
    }
}
