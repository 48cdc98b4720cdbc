/*
 * Keeps the large race home-screen widget up to date. onUpdate draws each widget at once from the
 * cached state, then resolves fresh content on widgetUpdateScope while goAsync keeps the broadcast
 * alive, and redraws. A custom refresh broadcast, handled in onReceive, does the same for every
 * installed instance and then reschedules itself through WidgetAlarmScheduler, so the cycle
 * repeats while widgets exist. onEnabled starts that cycle, and onDisabled or an empty id list
 * stops it. Size changes reuse onUpdate for a single widget.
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

class RaceLargeWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // Loaded once and drawn synchronously so the widget shows content before resolving
        // finishes. It may be null, as the null check in onReceive shows, and is passed to
        // renderRaceLarge as is.
        val cachedState = RaceWidgetContentCache.load(context)
        appWidgetIds.forEach { widgetId ->
            appWidgetManager.updateAppWidget(
                widgetId,
                GridOneWidgetRemoteViews.renderRaceLarge(context, cachedState),
            )
        }

        // goAsync lets the coroutine outlive this method's return. invokeOnCompletion finishes the
        // result whether the coroutine completes normally or throws.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            // Any exception from resolve becomes null, so the second pass redraws with the cached
            // state instead of failing.
            val freshState =
                runCatching { RaceWidgetContentResolver(context).resolve() }
                    .getOrNull()
                    ?: cachedState
            appWidgetIds.forEach { widgetId ->
                appWidgetManager.updateAppWidget(
                    widgetId,
                    GridOneWidgetRemoteViews.renderRaceLarge(context, freshState),
                )
            }
        }.invokeOnCompletion { pendingResult?.finish() }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Every incoming intent, including the refresh action, is handed to the scheduler before
        // normal dispatch.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context,
            intent,
            RaceLargeWidgetProvider::class.java,
            ACTION_REFRESH,
        )
        // Any other action goes to AppWidgetProvider's standard dispatch, which calls onUpdate,
        // onEnabled and the other callbacks.
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }

        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val appWidgetIds =
            appWidgetManager.getAppWidgetIds(
                ComponentName(appContext, RaceLargeWidgetProvider::class.java),
            )
        Log.d("GridOneWidget", "RaceLarge refresh action ids=${appWidgetIds.joinToString()}")
        // With no widgets placed, the pending refresh is cancelled and not rescheduled, which ends
        // the refresh cycle.
        if (appWidgetIds.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(
                appContext,
                RaceLargeWidgetProvider::class.java,
                ACTION_REFRESH,
                REFRESH_REQUEST_CODE,
            )
            return
        }

        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                // Fallback order is the resolver result, then the cache, then null. With null
                // nothing is redrawn, but the finally block still reschedules.
                val freshState =
                    runCatching { RaceWidgetContentResolver(appContext).resolve() }
                        .onFailure { Log.e("GridOneWidget", "RaceLarge refresh resolve failed", it) }
                        .getOrNull()
                        ?: RaceWidgetContentCache.load(appContext)
                if (freshState != null) {
                    appWidgetIds.forEach { widgetId ->
                        runCatching {
                            appWidgetManager.updateAppWidget(
                                widgetId,
                                GridOneWidgetRemoteViews.renderRaceLarge(appContext, freshState),
                            )
                        }.onFailure {
                            Log.e("GridOneWidget", "RaceLarge refresh update failed id=$widgetId", it)
                        }
                    }
                }
            } finally {
                // Always reschedule the next refresh and release the broadcast.
                WidgetAlarmScheduler.scheduleRefresh(
                    appContext,
                    RaceLargeWidgetProvider::class.java,
                    ACTION_REFRESH,
                    REFRESH_REQUEST_CODE,
                )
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
        // Redraws at the new size through the same cache-then-fresh path.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val appContext = context.applicationContext
        // The first placed instance starts the periodic refresh, which onReceive then keeps
        // rescheduling.
        WidgetAlarmScheduler.scheduleRefresh(
            appContext,
            RaceLargeWidgetProvider::class.java,
            ACTION_REFRESH,
            REFRESH_REQUEST_CODE,
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        val appContext = context.applicationContext
        WidgetAlarmScheduler.cancelRefresh(
            appContext,
            RaceLargeWidgetProvider::class.java,
            ACTION_REFRESH,
            REFRESH_REQUEST_CODE,
        )
    }

    companion object {
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.RACE_LARGE_REFRESH"
        /**
         * The same code is passed to scheduleRefresh and cancelRefresh, so both calls address the
         * same scheduled refresh.
         */
        private const val REFRESH_REQUEST_CODE = 4202

        /**
         * Lets other code trigger a refresh of this provider without knowing its private action
         * string.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(
                context,
                RaceLargeWidgetProvider::class.java,
                ACTION_REFRESH,
            )
        }

        fun hasInstalledWidgets(context: Context): Boolean =
            WidgetAlarmScheduler.hasInstalledWidgets(context, RaceLargeWidgetProvider::class.java)
    }
}
