/*
 * Drives the medium season-progress-bar home-screen widget: it draws the widget, refreshes it on a
 * custom broadcast, and keeps a repeating refresh scheduled while any instance exists. Each draw
 * first lets updateLockedWidgetsIfNeeded take over and stop. Otherwise a presentation is picked
 * from a fresh load, the SeasonProgressBarCache copy or the renderer's sample, then rendered per
 * widget with that widget's own options. Loads run in widgetUpdateScope under goAsync, and the
 * pending result is finished when the coroutine ends. onEnabled, onDisabled and the refresh path
 * schedule or cancel that refresh through WidgetAlarmScheduler.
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

class SeasonProgressBarMediumWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val lockedItem = seasonProgressBarMediumWidgetItem()
        // When the locked-widget check reports true, it has handled these ids, and the placeholder
        // and load below are skipped.
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, lockedItem)) return

        val cachedPresentation = SeasonProgressBarCache.load(context)
        // This is drawn at once so the widget shows something while the load runs; cached data is
        // preferred over the sample.
        val placeholderPresentation = cachedPresentation ?: SeasonProgressBarRenderer.samplePresentation(context)
        appWidgetIds.forEach { widgetId ->
            runCatching {
                appWidgetManager.updateAppWidget(
                    widgetId,
                    GridOneWidgetRemoteViews.renderSeasonProgressBarMedium(
                        context = context,
                        presentation = placeholderPresentation,
                        options = appWidgetManager.getAppWidgetOptions(widgetId),
                    ),
                )
            }
        }

        // goAsync keeps the broadcast alive after onUpdate returns so the coroutine can finish,
        // and invokeOnCompletion releases it whether the load succeeded, failed or was cancelled.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            val loadResult = runCatching {
                loadSeasonProgressBarPresentation(context)
            }.onFailure { throwable ->
                Log.e(TAG, "SeasonProgressBarMedium load failed", throwable)
            }
            // A failed load keeps the placeholder, so the second pass redraws the same content
            // rather than blanking the widget.
            val presentation = loadResult.getOrNull() ?: placeholderPresentation
            appWidgetIds.forEach { widgetId ->
                runCatching {
                    appWidgetManager.updateAppWidget(
                        widgetId,
                        GridOneWidgetRemoteViews.renderSeasonProgressBarMedium(
                            context = context,
                            presentation = presentation,
                            options = appWidgetManager.getAppWidgetOptions(widgetId),
                        ),
                    )
                }
            }
        }.invokeOnCompletion { pendingResult?.finish() }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Only cached or sample data is used here, with no load, and newOptions is passed straight
        // in so the layout follows the new size.
        val cachedPresentation = SeasonProgressBarCache.load(context) ?: SeasonProgressBarRenderer.samplePresentation(context)
        runCatching {
            appWidgetManager.updateAppWidget(
                appWidgetId,
                GridOneWidgetRemoteViews.renderSeasonProgressBarMedium(context, cachedPresentation, newOptions),
            )
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // This runs for every broadcast, before the action check, so the scheduler sees system
        // broadcasts as well as refreshes.
        WidgetAlarmScheduler.handleSystemBroadcast(context, intent, SeasonProgressBarMediumWidgetProvider::class.java, ACTION_REFRESH)
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }

        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val widgetIds = appWidgetManager.getAppWidgetIds(ComponentName(appContext, SeasonProgressBarMediumWidgetProvider::class.java))
        // With no widgets placed, the refresh is cancelled and the method returns before goAsync,
        // so the finally block below never reschedules it.
        if (widgetIds.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(appContext, SeasonProgressBarMediumWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
            return
        }

        if (updateLockedWidgetsIfNeeded(appWidgetManager, appContext, widgetIds, seasonProgressBarMediumWidgetItem())) return

        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                val cachedPresentation = SeasonProgressBarCache.load(appContext)
                val presentationResult = runCatching {
                    loadSeasonProgressBarPresentation(appContext)
                }.onFailure { throwable ->
                    Log.e(TAG, "SeasonProgressBarMedium refresh presentation failed", throwable)
                }
                // The fallback order is fresh load, then cache, then sample; for example, a failed
                // load with no cache leaves the sample on screen.
                val presentation = presentationResult.getOrNull() ?: cachedPresentation ?: SeasonProgressBarRenderer.samplePresentation(appContext)

                // Unlike onUpdate, a failed update here is logged with its widget id, and the loop
                // still goes on to the remaining ids.
                widgetIds.forEach { widgetId ->
                    runCatching {
                        appWidgetManager.updateAppWidget(
                            widgetId,
                            GridOneWidgetRemoteViews.renderSeasonProgressBarMedium(
                                context = appContext,
                                presentation = presentation,
                                options = appWidgetManager.getAppWidgetOptions(widgetId),
                            ),
                        )
                    }.onFailure { throwable ->
                        Log.e(TAG, "SeasonProgressBarMedium refresh update failed id=$widgetId", throwable)
                    }
                }
            } finally {
                // Reschedule and release the broadcast even if the refresh failed.
                WidgetAlarmScheduler.scheduleRefresh(appContext, SeasonProgressBarMediumWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
                pendingResult.finish()
            }
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val appContext = context.applicationContext
        WidgetAlarmScheduler.scheduleRefresh(appContext, SeasonProgressBarMediumWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        val appContext = context.applicationContext
        WidgetAlarmScheduler.cancelRefresh(appContext, SeasonProgressBarMediumWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
    }

    companion object {
        /**
         * The same request code and action go to every schedule and cancel call in this class, so
         * each call names the same refresh.
         */
        private const val REFRESH_REQUEST_CODE = 4242
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.SEASON_PROGRESS_BAR_MEDIUM_REFRESH"
        private const val TAG = "GridOneWidget"

        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(context, SeasonProgressBarMediumWidgetProvider::class.java, ACTION_REFRESH)
        }

        fun hasInstalledWidgets(context: Context): Boolean = WidgetAlarmScheduler.hasInstalledWidgets(context, SeasonProgressBarMediumWidgetProvider::class.java)
    }
}
