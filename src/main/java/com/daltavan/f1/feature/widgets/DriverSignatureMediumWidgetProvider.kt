/*
 * Shows a favorite driver's standing in a home-screen widget, drawing each widget from cached data
 * first and then redrawing it with freshly loaded data in a coroutine that runs under goAsync. A
 * one-shot refresh alarm is armed when the first widget is added. It is cancelled when the last
 * widget goes or when a refresh finds no widgets. Each refresh broadcast runs the shared refresh
 * function, which also rearms the alarm. Locked widgets stop both the update path and the refresh
 * path early. Deleting a widget clears its stored configuration and replay state.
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
import com.daltavan.f1.data.repository.DriverStanding
import kotlinx.coroutines.launch

class DriverSignatureMediumWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // When this returns true, the locked state has been handled, so no cached draw, load or
        // async work happens.
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, driverSignatureMediumWidgetItem())) {
            return
        }
        val widgetFavoriteStore = WidgetFavoriteStore(context)
        // This synchronous pass puts cached content on screen at once, so the widget is not left
        // blank while the load below runs.
        appWidgetIds.forEach { appWidgetId ->
            val cachedStanding = cachedFavoriteDriverStanding(context, appWidgetId)
            appWidgetManager.updateAppWidget(
                appWidgetId,
                GridOneWidgetRemoteViews.renderDriverSignatureMedium(
                    context = context,
                    appWidgetId = appWidgetId,
                    standing = cachedStanding,
                    widgetProviderClass = DriverSignatureMediumWidgetProvider::class.java,
                ),
            )
        }
        // goAsync keeps the broadcast alive after onUpdate returns, and the finally block below
        // must always call finish on it.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                val item = driverSignatureMediumWidgetItem()
                // This holds one load result per driver id, so widgets sharing a favorite trigger
                // only one load. For example, widgets 1, 2 and 3 with ids "a", "a" and null cause
                // two loads. A failed load is stored as null and is not retried in the same pass.
                val loadedStandingsByDriverId = mutableMapOf<String?, DriverStanding?>()
                appWidgetIds.forEach { appWidgetId ->
                    val driverId = widgetFavoriteStore.loadDriverId(appWidgetId)
                    val cachedStanding = cachedFavoriteDriverStanding(context, appWidgetId)
                    val freshStanding = loadedStandingsByDriverId.getOrPut(driverId) {
                        runCatching { loadFavoriteDriverStanding(context, appWidgetId) }
                            .onFailure { exception ->
                                Log.e("GridOneWidget", "DriverSignatureMedium load failed id=$appWidgetId", exception)
                            }
                            .getOrNull()
                    }
                    // A fresh standing is written to the shared cache only for widgets that are
                    // not marked configured.
                    if (freshStanding != null && !widgetFavoriteStore.isWidgetConfigured(appWidgetId)) {
                        WidgetStandingsCache.saveDriverStanding(context, freshStanding)
                    }
                    // If the load failed or returned null, the widget falls back to its cached
                    // standing, which may also be null.
                    val standingToRender = freshStanding ?: cachedStanding
                    // Each widget's update is caught separately, so one failing widget does not
                    // stop the rest from updating.
                    runCatching {
                        updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, item) {
                            GridOneWidgetRemoteViews.renderDriverSignatureMedium(
                                context = context,
                                appWidgetId = appWidgetId,
                                standing = standingToRender,
                                widgetProviderClass = DriverSignatureMediumWidgetProvider::class.java,
                            )
                        }
                    }.onFailure { exception ->
                        Log.e("GridOneWidget", "DriverSignatureMedium update failed id=$appWidgetId", exception)
                    }
                }
            } finally {
                // Finishing in finally releases the broadcast even if a load or render throws.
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
        // A resized widget goes through the full onUpdate path: a cached draw followed by an async
        // reload for that one id.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val widgetFavoriteStore = WidgetFavoriteStore(context)
        appWidgetIds.forEach { appWidgetId ->
            widgetFavoriteStore.clearWidgetConfig(appWidgetId)
            // Replay state is kept per widget id, so it is cleared together with the favorite
            // configuration.
            DriverSignatureReplay.clear(context, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetAlarmScheduler.scheduleRefresh(
            context = context.applicationContext,
            providerClass = DriverSignatureMediumWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler.cancelRefresh(
            context = context.applicationContext,
            providerClass = DriverSignatureMediumWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The replay action is handled first and returns, so it never reaches the alarm handling
        // or the base class dispatch.
        if (intent.action == "com.daltavan.f1.feature.widgets.DRIVER_SIGNATURE_REPLAY") {
            DriverSignatureReplay.replay(context, intent)
            return
        }
        // This runs for every non-replay intent, before the action check, so system broadcasts
        // reach the scheduler too.
        WidgetAlarmScheduler.handleSystemBroadcast(context, intent, DriverSignatureMediumWidgetProvider::class.java, ACTION_REFRESH)
        // Any action other than refresh goes to the base class, which dispatches it to onUpdate,
        // onDeleted and the other callbacks.
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }

        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(appContext, DriverSignatureMediumWidgetProvider::class.java),
        )
        // If no widgets remain, the alarm is cancelled so it stops firing.
        if (appWidgetIds.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(
                context = appContext,
                providerClass = DriverSignatureMediumWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
                requestCode = REFRESH_REQUEST_CODE,
            )
            return
        }
        if (updateLockedWidgetsIfNeeded(appWidgetManager, appContext, appWidgetIds, driverSignatureMediumWidgetItem())) {
            return
        }

        // The refresh runs with the application context, which outlives this receiver call.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            refreshDriverSignatureMedium(appContext, appWidgetIds, pendingResult, appWidgetManager)
        }
    }

    companion object {
        internal const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.DRIVER_SIGNATURE_MEDIUM_REFRESH"
        /**
         * Scheduling and cancelling must use the same request code and action so the cancel
         * matches the armed alarm.
         */
        internal const val REFRESH_REQUEST_CODE = 4224

        /**
         * This asks the scheduler to run a refresh with this provider's action, outside the alarm
         * timing.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(
                context = context,
                providerClass = DriverSignatureMediumWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
            )
        }

        fun hasInstalledWidgets(context: Context): Boolean =
            WidgetAlarmScheduler.hasInstalledWidgets(context, DriverSignatureMediumWidgetProvider::class.java)
    }
}

/**
 * The alarm pass of [DriverSignatureMediumWidgetProvider]: the same load and render as its onUpdate coroutine, then the next
 * alarm (an exact alarm fires once).
 */
internal suspend fun refreshDriverSignatureMedium(
    context: Context,
    appWidgetIds: IntArray,
    pendingResult: BroadcastReceiver.PendingResult,
    appWidgetManager: AppWidgetManager,
) = refreshFavoriteDriverStandingWidgets(
    context, appWidgetIds, pendingResult, appWidgetManager, driverSignatureMediumWidgetItem(), "DriverSignatureMedium",
    rearm = { WidgetAlarmScheduler.scheduleRefresh(context, DriverSignatureMediumWidgetProvider::class.java, DriverSignatureMediumWidgetProvider.ACTION_REFRESH, DriverSignatureMediumWidgetProvider.REFRESH_REQUEST_CODE) },
) { appWidgetId, standing ->
    GridOneWidgetRemoteViews.renderDriverSignatureMedium(context, appWidgetId, standing, DriverSignatureMediumWidgetProvider::class.java)
}
