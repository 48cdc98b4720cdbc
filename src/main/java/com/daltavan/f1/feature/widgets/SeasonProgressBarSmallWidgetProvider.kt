/*
 * Drives a small season-progress home-screen widget: it arms a refresh alarm while instances
 * exist, re-arms it after each refresh, and redraws instances from a presentation model. Rendering
 * always goes through GridOneWidgetRemoteViews.renderSeasonProgressBarSmall with each widget's own
 * size options. The model comes from a fresh load, falling back to the cached copy and then to a
 * sample. System updates paint the cached model at once, then repaint after a fresh load in
 * widgetUpdateScope, with goAsync holding the broadcast open until that work ends. Locked widgets
 * go to updateLockedWidgetsIfNeeded first, and a true result skips normal rendering.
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

class SeasonProgressBarSmallWidgetProvider : AppWidgetProvider() {

    /**
     * Called when the first instance is placed. The same action and request code are passed on
     * every scheduler call so that scheduling and cancelling refer to one alarm.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetAlarmScheduler.scheduleRefresh(
            context = context.applicationContext,
            providerClass = SeasonProgressBarSmallWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    /**
     * Called when the last instance is removed, so the refresh alarm stops.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler.cancelRefresh(
            context = context.applicationContext,
            providerClass = SeasonProgressBarSmallWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Every incoming broadcast is offered to the scheduler first, whatever its action.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context = context,
            intent = intent,
            providerClass = SeasonProgressBarSmallWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
        )

        // Actions other than the private refresh action go to AppWidgetProvider's normal dispatch,
        // which calls onUpdate, onEnabled and the rest.
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }

        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val widgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(appContext, SeasonProgressBarSmallWidgetProvider::class.java)
        )
        // An alarm that fires with no instances left cancels itself instead of re-arming.
        if (widgetIds.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(
                context = appContext,
                providerClass = SeasonProgressBarSmallWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
                requestCode = REFRESH_REQUEST_CODE,
            )
            return
        }
        if (updateLockedWidgetsIfNeeded(appWidgetManager, appContext, widgetIds, seasonProgressBarSmallWidgetItem())) return

        // Keeps the broadcast alive after onReceive returns; the finally block below ends it.
        val pendingResult = goAsync()

        widgetUpdateScope.launch {
            try {
                val cachedPresentation = SeasonProgressBarCache.load(appContext)
                // The cache is read before the load is tried. If the load throws, the error is
                // logged and the cached model is used; with no cache, the sample is used.
                val presentation = runCatching { loadSeasonProgressBarPresentation(appContext) }
                    .onFailure { Log.e("GridOneWidget", "SeasonProgressBarSmall refresh presentation failed", it) }
                    .getOrNull()
                    ?: cachedPresentation
                    ?: SeasonProgressBarRenderer.samplePresentation(appContext)

                // Each id is wrapped on its own, so one failing widget does not stop the others
                // from updating.
                widgetIds.forEach { widgetId ->
                    runCatching {
                        appWidgetManager.updateAppWidget(
                            widgetId,
                            GridOneWidgetRemoteViews.renderSeasonProgressBarSmall(
                                context = appContext,
                                presentation = presentation,
                                options = appWidgetManager.getAppWidgetOptions(widgetId),
                            ),
                        )
                    }.onFailure { Log.e("GridOneWidget", "SeasonProgressBarSmall refresh update failed id=$widgetId", it) }
                }
            } finally {
                // Runs even when loading or rendering failed, so the next refresh is still
                // scheduled before the broadcast is released.
                WidgetAlarmScheduler.scheduleRefresh(
                    context = appContext,
                    providerClass = SeasonProgressBarSmallWidgetProvider::class.java,
                    refreshAction = ACTION_REFRESH,
                    requestCode = REFRESH_REQUEST_CODE,
                )
                pendingResult.finish()
            }
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, seasonProgressBarSmallWidgetItem())) return

        // Paints the cached model, or the sample, right away so the widget shows something before
        // the slower load finishes.
        val cachedPresentation = SeasonProgressBarCache.load(context) ?: SeasonProgressBarRenderer.samplePresentation(context)
        appWidgetIds.forEach { widgetId ->
            try {
                appWidgetManager.updateAppWidget(
                    widgetId,
                    GridOneWidgetRemoteViews.renderSeasonProgressBarSmall(
                        context = context,
                        presentation = cachedPresentation,
                        options = appWidgetManager.getAppWidgetOptions(widgetId),
                    ),
                )
            } catch (throwable: Throwable) {
                Log.e("GridOneWidget", "SeasonProgressBarSmall cached update failed id=$widgetId", throwable)
            }
        }

        // The pending result is finished from invokeOnCompletion, which runs whether the coroutine
        // completes normally, fails or is cancelled.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            // A failed load falls back to cachedPresentation, which may itself be the sample.
            val presentation = runCatching { loadSeasonProgressBarPresentation(context) }
                .onFailure { Log.e("GridOneWidget", "SeasonProgressBarSmall load failed", it) }
                .getOrNull()
                ?: cachedPresentation
            appWidgetIds.forEach { widgetId ->
                try {
                    appWidgetManager.updateAppWidget(
                        widgetId,
                        GridOneWidgetRemoteViews.renderSeasonProgressBarSmall(
                            context = context,
                            presentation = presentation,
                            options = appWidgetManager.getAppWidgetOptions(widgetId),
                        ),
                    )
                } catch (throwable: Throwable) {
                    Log.e("GridOneWidget", "SeasonProgressBarSmall update failed id=$widgetId", throwable)
                }
            }
        }.invokeOnCompletion { pendingResult.finish() }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize only redraws this one widget from cache or sample, using the new options bundle
        // and no fresh load.
        val presentation = SeasonProgressBarCache.load(context) ?: SeasonProgressBarRenderer.samplePresentation(context)
        try {
            appWidgetManager.updateAppWidget(
                appWidgetId,
                GridOneWidgetRemoteViews.renderSeasonProgressBarSmall(context, presentation, newOptions),
            )
        } catch (throwable: Throwable) {
            Log.e("GridOneWidget", "SeasonProgressBarSmall options update failed id=$appWidgetId", throwable)
        }
    }

    companion object {
        /**
         * The action and request code identify this widget's refresh to the scheduler, and every
         * call passes them unchanged.
         */
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.SEASON_PROGRESS_BAR_SMALL_REFRESH"
        private const val REFRESH_REQUEST_CODE = 4241

        /**
         * Entry point for other code to ask for a redraw of this widget type through the
         * scheduler.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(
                context = context,
                providerClass = SeasonProgressBarSmallWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
            )
        }

        /**
         * Lets callers check whether any instance is placed, for example before requesting an
         * update.
         */
        fun hasInstalledWidgets(context: Context): Boolean =
            WidgetAlarmScheduler.hasInstalledWidgets(context, SeasonProgressBarSmallWidgetProvider::class.java)
    }
}
