/*
 * Renders a small classic race-schedule app widget and keeps it refreshed. Each update path first
 * calls updateLockedWidgetsIfNeeded and stops if it returns true. Otherwise it renders each id
 * through updateWidgetRespectingMembership, using content from RaceWidgetContentCache or from
 * RaceWidgetContentResolver, which runs on widgetUpdateScope while goAsync holds the broadcast
 * open. A periodic refresh, keyed by ACTION_REFRESH and REFRESH_REQUEST_CODE, is scheduled through
 * WidgetAlarmScheduler when the first widget is added and again after each refresh broadcast. It
 * is cancelled when the last widget is removed, or when a refresh finds no installed widgets.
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

class ClassicScheduleSmallWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val definition = classicScheduleSmallWidgetItem()
        // When updateLockedWidgetsIfNeeded returns true, the method returns before loading or
        // rendering any schedule content.
        if (
            updateLockedWidgetsIfNeeded(
                appWidgetManager = appWidgetManager,
                context = context,
                appWidgetIds = appWidgetIds,
                item = definition
            )
        ) {
            return
        }

        val cachedContent = RaceWidgetContentCache.load(context)

        // Immediately render with whatever data is already cached so the widget
        // shows content while the async refresh runs.
        appWidgetIds.forEach { appWidgetId ->
            runCatching {
                // Wrapping each id in runCatching stops one failing widget from blocking the rest;
                // failures in this pass are dropped without logging.
                updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, definition) {
                    GridOneWidgetRemoteViews.renderClassicScheduleSmall(context, cachedContent)
                }
            }
        }

        // Resolve fresh content and push another update once it is ready.
        val pendingResult = goAsync()
        // The coroutine runs after onUpdate returns. invokeOnCompletion finishes the pending
        // result whether the coroutine completes, fails or is cancelled, and the safe call
        // tolerates a null result.
        widgetUpdateScope.launch {
            // If resolve throws or returns null, the cached content is rendered again, so this
            // second pass never leaves the widget without content.
            val freshContent = runCatching {
                RaceWidgetContentResolver(context).resolve()
            }.getOrNull() ?: cachedContent

            appWidgetIds.forEach { appWidgetId ->
                runCatching {
                    updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, definition) {
                        GridOneWidgetRemoteViews.renderClassicScheduleSmall(context, freshContent)
                    }
                }
            }
        }.invokeOnCompletion { pendingResult?.finish() }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetAlarmScheduler.scheduleRefresh(
            context = context.applicationContext,
            providerClass = ClassicScheduleSmallWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler.cancelRefresh(
            context = context.applicationContext,
            providerClass = ClassicScheduleSmallWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE
        )
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // The full update runs again for only the changed widget, including the locked check and
        // both render passes.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Every broadcast goes through handleSystemBroadcast first, before the refresh-action
        // check and before super.onReceive.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context = context,
            intent = intent,
            providerClass = ClassicScheduleSmallWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH
        )

        if (intent.action == ACTION_REFRESH) {
            val appContext = context.applicationContext
            val appWidgetManager = AppWidgetManager.getInstance(appContext)
            val widgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(appContext, ClassicScheduleSmallWidgetProvider::class.java)
            )
            // With no installed widgets, the alarm is cancelled and not rescheduled, so periodic
            // refreshes stop.
            if (widgetIds.isEmpty()) {
                WidgetAlarmScheduler.cancelRefresh(
                    context = appContext,
                    providerClass = ClassicScheduleSmallWidgetProvider::class.java,
                    refreshAction = ACTION_REFRESH,
                    requestCode = REFRESH_REQUEST_CODE
                )
                return
            }

            val definition = classicScheduleSmallWidgetItem()
            if (
                updateLockedWidgetsIfNeeded(
                    appWidgetManager = appWidgetManager,
                    context = appContext,
                    appWidgetIds = widgetIds,
                    item = definition
                )
            ) {
                // Returning here comes before the finally block below, so the next refresh is not
                // scheduled on this path.
                return
            }

            val pendingResult = goAsync()
            widgetUpdateScope.launch {
                try {
                    // Unlike onUpdate, this path does no immediate cached render. The cache is
                    // read only when resolve throws or returns null.
                    val freshContent = runCatching {
                        RaceWidgetContentResolver(appContext).resolve()
                    }.getOrNull() ?: RaceWidgetContentCache.load(appContext)

                    widgetIds.forEach { appWidgetId ->
                        runCatching {
                            updateWidgetRespectingMembership(appWidgetManager, appContext, appWidgetId, definition) {
                                GridOneWidgetRemoteViews.renderClassicScheduleSmall(appContext, freshContent)
                            }
                        }.onFailure { error ->
                            Log.e("GridOneWidget", "ClassicScheduleSmall refresh update failed id=$appWidgetId", error)
                        }
                    }
                } finally {
                    // Because this is in finally, the next refresh is scheduled and the broadcast
                    // is finished even if rendering throws or the coroutine is cancelled.
                    WidgetAlarmScheduler.scheduleRefresh(
                        context = appContext,
                        providerClass = ClassicScheduleSmallWidgetProvider::class.java,
                        refreshAction = ACTION_REFRESH,
                        requestCode = REFRESH_REQUEST_CODE
                    )
                    pendingResult.finish()
                }
            }
            // Refresh broadcasts return here, so they never reach super.onReceive and
            // AppWidgetProvider never dispatches them.
            return
        }
        super.onReceive(context, intent)
    }

    companion object {
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.CLASSIC_SCHEDULE_SMALL_REFRESH"
        /**
         * Every scheduleRefresh and cancelRefresh call in this class passes this same request
         * code.
         */
        private const val REFRESH_REQUEST_CODE = 4238

        /**
         * Other code can call this to trigger an update; it passes the refresh action but no
         * request code.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(
                context = context,
                providerClass = ClassicScheduleSmallWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH
            )
        }

        fun hasInstalledWidgets(context: Context): Boolean {
            return WidgetAlarmScheduler.hasInstalledWidgets(
                context = context,
                providerClass = ClassicScheduleSmallWidgetProvider::class.java
            )
        }
    }
}
