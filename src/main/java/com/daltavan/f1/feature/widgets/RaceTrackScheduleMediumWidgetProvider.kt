/*
 * Keeps the medium race-track schedule home-screen widget up to date from a scheduled refresh
 * broadcast and the standard widget lifecycle callbacks. Each update first resolves fresh race
 * content through RaceWidgetContentResolver and falls back to RaceWidgetContentCache when that
 * fails. GridOneWidgetRemoteViews turns the content into views. The refresh alarm is scheduled
 * when the first widget is enabled, rescheduled after each refresh broadcast, and cancelled when
 * the last widget is disabled or none remain installed.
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

class RaceTrackScheduleMediumWidgetProvider : AppWidgetProvider() {
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Re-renders only the widget whose options changed, through the same cached-then-resolved
        // path as a normal update.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Every incoming intent, including refresh broadcasts, is passed to the scheduler before
        // the action is checked.
        WidgetAlarmScheduler.handleSystemBroadcast(context, intent, RaceTrackScheduleMediumWidgetProvider::class.java, ACTION_REFRESH)
        // Any action other than the private refresh action goes to the base class, which
        // dispatches it to onUpdate, onEnabled or onDisabled.
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }
        val appContext = context.applicationContext
        val manager = AppWidgetManager.getInstance(appContext)
        val appWidgetIds = manager.getAppWidgetIds(
            ComponentName(appContext, RaceTrackScheduleMediumWidgetProvider::class.java),
        )
        Log.d("GridOneWidget", "RaceTrackScheduleMedium refresh action ids=${appWidgetIds.joinToString()}")
        // With no widgets installed there is nothing to draw, so the alarm is cancelled and no
        // async work starts.
        if (appWidgetIds.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(appContext, RaceTrackScheduleMediumWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
            return
        }
        // Keeps the broadcast alive while the coroutine runs; finish() in the finally block must
        // always be reached.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                val resolvedContent = runCatching {
                    RaceWidgetContentResolver(appContext).resolve()
                }.onFailure { throwable ->
                    Log.e("GridOneWidget", "RaceTrackScheduleMedium refresh resolve failed", throwable)
                }.getOrNull()
                // A failed or empty resolve falls back to cached content; if both are null, no
                // widget is updated but the refresh is still rescheduled.
                val content = resolvedContent ?: RaceWidgetContentCache.load(appContext)
                if (content != null) {
                    appWidgetIds.forEach { appWidgetId ->
                        runCatching {
                            manager.updateAppWidget(
                                appWidgetId,
                                GridOneWidgetRemoteViews.renderRaceTrackScheduleMedium(appContext, content),
                            )
                        }.onFailure { throwable ->
                            Log.e("GridOneWidget", "RaceTrackScheduleMedium refresh update failed id=$appWidgetId", throwable)
                        }
                    }
                }
            } finally {
                // Runs even if loading or rendering throws, so the refresh chain continues and the
                // broadcast is released.
                WidgetAlarmScheduler.scheduleRefresh(appContext, RaceTrackScheduleMediumWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
                pendingResult.finish()
            }
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // Draws cached content synchronously so the widget shows something before the slower
        // resolve finishes.
        val cachedContent = RaceWidgetContentCache.load(context)
        appWidgetIds.forEach { appWidgetId ->
            appWidgetManager.updateAppWidget(
                appWidgetId,
                GridOneWidgetRemoteViews.renderRaceTrackScheduleMedium(context, cachedContent),
            )
        }

        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            val resolvedContent = runCatching {
                RaceWidgetContentResolver(context).resolve()
            }.getOrNull()
            // Resolve failures are swallowed here without logging, and the content may still be
            // null; the renderer is then called with null.
            val content = resolvedContent ?: cachedContent
            appWidgetIds.forEach { appWidgetId ->
                appWidgetManager.updateAppWidget(
                    appWidgetId,
                    GridOneWidgetRemoteViews.renderRaceTrackScheduleMedium(context, content),
                )
            }
        }.invokeOnCompletion { pendingResult?.finish() }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // Starts the periodic refresh when the first instance of this widget is added.
        WidgetAlarmScheduler.scheduleRefresh(context.applicationContext, RaceTrackScheduleMediumWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler.cancelRefresh(context.applicationContext, RaceTrackScheduleMediumWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
    }

    companion object {
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.RACE_TRACK_SCHEDULE_MEDIUM_REFRESH"
        /**
         * Used for scheduling and for cancelling, so both calls name the same alarm.
         */
        private const val REFRESH_REQUEST_CODE = 4201

        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(context, RaceTrackScheduleMediumWidgetProvider::class.java, ACTION_REFRESH)
        }

        /**
         * Lets callers skip widget work when no instance of this provider is on the home screen.
         */
        fun hasInstalledWidgets(context: Context): Boolean {
            return WidgetAlarmScheduler.hasInstalledWidgets(context, RaceTrackScheduleMediumWidgetProvider::class.java)
        }
    }
}
