/*
 * Drives the medium driver-overview home-screen widget: it renders each instance from a cached
 * standing at once, then loads the favorite driver's standing in a coroutine and renders again. A
 * custom refresh broadcast runs the same load through refreshDriverOverviewMediumWidgets. The
 * refresh alarm is scheduled when the first instance is enabled, and cancelled when the last is
 * disabled or a refresh finds no instances. Every pass checks updateLockedWidgetsIfNeeded first
 * and stops if it returns true.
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

class DriverOverviewMediumWidgetProvider : AppWidgetProvider() {
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Re-runs the full update for just this id, so a resize re-renders with the new options
        // bundle.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Runs for every broadcast, the refresh action included, before the action is checked.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context = context,
            intent = intent,
            providerClass = DriverOverviewMediumWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
        )
        if (intent.action != ACTION_REFRESH) {
            // Anything but the refresh action goes to AppWidgetProvider's normal dispatch, which
            // ends in onUpdate, onDeleted, onEnabled, onDisabled or onAppWidgetOptionsChanged.
            super.onReceive(context, intent)
            return
        }
        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(appContext, DriverOverviewMediumWidgetProvider::class.java),
        )
        Log.d("GridOneWidget", "DriverOverviewMedium refresh action ids=${appWidgetIds.joinToString()}")
        // No instances are left on the home screen, so the repeating alarm is cancelled instead of
        // firing into an empty refresh.
        if (appWidgetIds.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(
                context = appContext,
                providerClass = DriverOverviewMediumWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
                requestCode = REFRESH_REQUEST_CODE,
            )
            return
        }
        val groupKey = driverOverviewMediumWidgetItem()
        if (updateLockedWidgetsIfNeeded(
                appWidgetManager = appWidgetManager,
                context = appContext,
                appWidgetIds = appWidgetIds,
                item = groupKey,
            )
        ) {
            return
        }
        // goAsync keeps the broadcast alive after onReceive returns; finish sits in finally so the
        // broadcast is released even if the refresh throws.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                // Besides loading and rendering, this pass schedules the next alarm through its
                // rearm lambda, since an exact alarm fires only once.
                refreshDriverOverviewMediumWidgets(
                    context = appContext,
                    appWidgetIds = appWidgetIds,
                    appWidgetManager = appWidgetManager,
                    relevantItem = groupKey,
                )
            } finally {
                pendingResult.finish()
            }
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        Log.d("GridOneWidget", "DriverOverviewMedium onUpdate ids=${appWidgetIds.joinToString()}")
        val groupKey = driverOverviewMediumWidgetItem()
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, groupKey)) return
        val favoriteStore = WidgetFavoriteStore(context)
        // First pass, run synchronously: each widget gets the cached standing so something shows
        // before any loading. runCatching per id keeps one failed update from skipping the rest.
        appWidgetIds.forEach { appWidgetId ->
            val cachedStanding = cachedFavoriteDriverStanding(context, appWidgetId)
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            runCatching {
                appWidgetManager.updateAppWidget(
                    appWidgetId,
                    GridOneWidgetRemoteViews.renderDriverOverviewMedium(
                        context = context,
                        standing = cachedStanding,
                        options = options,
                    ),
                )
            }.onFailure { error ->
                Log.e("GridOneWidget", "DriverOverviewMedium placeholder update failed id=$appWidgetId", error)
            }
        }
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                // Loads are shared per driver id, null included. With ids 5, 7 and 9 where 5 and 9
                // share driver "x", only two loads run. getOrPut treats a stored null as missing,
                // so if the load for "x" returned null, widget 9 tries again.
                val standingsByDriverId = mutableMapOf<String?, DriverStanding?>()
                appWidgetIds.forEach { appWidgetId ->
                    val driverId = favoriteStore.loadDriverId(appWidgetId)
                    val fetchedStanding = standingsByDriverId.getOrPut(driverId) {
                        runCatching {
                            // The loader takes the widget id, so a shared entry holds whatever was
                            // loaded for the first widget seen with that driver id.
                            loadFavoriteDriverStanding(context, appWidgetId)
                        }.onFailure { error ->
                            Log.e("GridOneWidget", "DriverOverviewMedium load favorite driver failed id=$appWidgetId", error)
                        }.getOrNull()
                    }
                    // A fresh standing is written to the shared cache only for widgets that are
                    // not configured. If nothing was loaded, the cached standing is used again, so
                    // the widget keeps its last content instead of going blank.
                    val standing = fetchedStanding?.also { loadedStanding ->
                        if (!favoriteStore.isWidgetConfigured(appWidgetId)) {
                            WidgetStandingsCache.saveDriverStanding(context, loadedStanding)
                        }
                    } ?: cachedFavoriteDriverStanding(context, appWidgetId)
                    runCatching {
                        updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, groupKey) {
                            // Options are read again inside the coroutine, so a size change since
                            // the placeholder pass is picked up.
                            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                            GridOneWidgetRemoteViews.renderDriverOverviewMedium(
                                context = context,
                                standing = standing,
                                options = options,
                            )
                        }
                    }.onFailure { error ->
                        Log.e("GridOneWidget", "DriverOverviewMedium update failed id=$appWidgetId", error)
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
        // Drops the stored favorite-driver config for each removed instance, so a reused id starts
        // unconfigured.
        appWidgetIds.forEach(favoriteStore::clearWidgetConfig)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // Called when the first instance of this provider is added; the alarm then keeps refreshes
        // going through onReceive.
        WidgetAlarmScheduler.scheduleRefresh(
            context = context.applicationContext,
            providerClass = DriverOverviewMediumWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // Called after the last instance is removed; it passes the same action and request code
        // that scheduleRefresh received.
        WidgetAlarmScheduler.cancelRefresh(
            context = context.applicationContext,
            providerClass = DriverOverviewMediumWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    companion object {
        /**
         * This action, together with REFRESH_REQUEST_CODE, is passed to every schedule and cancel
         * call, including the alarm pass's rearm. A cancel with a different pair would not match
         * the scheduled alarm.
         */
        internal const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.DRIVER_OVERVIEW_MEDIUM_REFRESH"
        internal const val REFRESH_REQUEST_CODE = 4236

        /**
         * Delegates to WidgetAlarmScheduler with this provider's class and refresh action.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(
                context = context,
                providerClass = DriverOverviewMediumWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
            )
        }

        fun hasInstalledWidgets(context: Context): Boolean {
            // Asks WidgetAlarmScheduler about this provider's class only, not about other widget
            // providers.
            return WidgetAlarmScheduler.hasInstalledWidgets(
                context = context,
                providerClass = DriverOverviewMediumWidgetProvider::class.java,
            )
        }
    }
}

/**
 * The alarm pass of [DriverOverviewMediumWidgetProvider]: the same load and render as its onUpdate coroutine, then the next
 * alarm (an exact alarm fires once).
 */
internal suspend fun refreshDriverOverviewMediumWidgets(
    context: Context,
    appWidgetIds: IntArray,
    appWidgetManager: AppWidgetManager,
    relevantItem: WidgetPreviewItem,
) = refreshFavoriteDriverStandingWidgets(
    context, appWidgetIds, null, appWidgetManager, relevantItem, "DriverOverviewMedium",
    rearm = { WidgetAlarmScheduler.scheduleRefresh(context, DriverOverviewMediumWidgetProvider::class.java, DriverOverviewMediumWidgetProvider.ACTION_REFRESH, DriverOverviewMediumWidgetProvider.REFRESH_REQUEST_CODE) },
) { appWidgetId, standing ->
    GridOneWidgetRemoteViews.renderDriverOverviewMedium(context, standing, appWidgetManager.getAppWidgetOptions(appWidgetId))
}
