/*
 * Keeps every instance of the medium season-progress widget drawn and on a repeating refresh
 * cycle. onEnabled and onDisabled start and stop the schedule through WidgetAlarmScheduler, and
 * onReceive passes every broadcast to that scheduler before handling the private refresh action
 * itself. Each update draws the layout from SeasonProgressMediumLayoutCache at once, then loads a
 * new layout on widgetUpdateScope under goAsync and draws again, keeping the cached layout when
 * the load fails. The refresh path re-arms the schedule in a finally block, so a failed load does
 * not end the cycle.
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

class SeasonProgressMediumWidgetProvider : AppWidgetProvider() {
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val appContext = context.applicationContext
        // Runs when the first instance is added and starts the schedule with the same action and
        // request code as the cancel calls, so both refer to one scheduled refresh.
        WidgetAlarmScheduler.scheduleRefresh(
            context = appContext,
            providerClass = SeasonProgressMediumWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        val appContext = context.applicationContext
        // Runs when the last instance is removed and stops the refresh schedule.
        WidgetAlarmScheduler.cancelRefresh(
            context = appContext,
            providerClass = SeasonProgressMediumWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // Drawing the cached layout first means each widget shows content before the slower load
        // has finished.
        val fallbackLayout = SeasonProgressMediumLayoutCache.load(context)
        appWidgetIds.forEach { widgetId ->
            appWidgetManager.updateAppWidget(
                widgetId,
                GridOneWidgetRemoteViews.renderSeasonProgressMedium(
                    context = context,
                    layout = fallbackLayout,
                    options = appWidgetManager.getAppWidgetOptions(widgetId),
                ),
            )
        }

        // goAsync keeps the broadcast alive while the coroutine runs, and invokeOnCompletion
        // finishes it whether the job completes, throws or is cancelled.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            // If the load throws or yields null, the cached layout is drawn again.
            val layout = runCatching {
                loadSeasonProgressMediumLayout(context)
            }.onFailure { error ->
                Log.e("GridOneWidget", "SeasonProgressMedium load failed", error)
            }.getOrNull() ?: fallbackLayout

            // Options are read for each widget, so every instance is drawn for its own current
            // size.
            appWidgetIds.forEach { widgetId ->
                appWidgetManager.updateAppWidget(
                    widgetId,
                    GridOneWidgetRemoteViews.renderSeasonProgressMedium(
                        context = context,
                        layout = layout,
                        options = appWidgetManager.getAppWidgetOptions(widgetId),
                    ),
                )
            }
        }.invokeOnCompletion { pendingResult?.finish() }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize runs the full update for this one widget only.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The scheduler sees every broadcast, system ones included, because it is called before
        // the action check.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context = context,
            intent = intent,
            providerClass = SeasonProgressMediumWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
        )
        if (intent.action != ACTION_REFRESH) {
            // Standard widget broadcasts go to AppWidgetProvider's dispatcher, which calls
            // onUpdate, onEnabled, onDisabled and onAppWidgetOptionsChanged.
            super.onReceive(context, intent)
            return
        }

        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(appContext, SeasonProgressMediumWidgetProvider::class.java),
        )
        Log.d("GridOneWidget", "SeasonProgressMedium refresh action ids=${appWidgetIds.joinToString()}")
        // If no instances remain, the schedule is cancelled and not renewed, so the refresh stops
        // firing.
        if (appWidgetIds.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(
                context = appContext,
                providerClass = SeasonProgressMediumWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
                requestCode = REFRESH_REQUEST_CODE,
            )
            return
        }

        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                // The cache is read inside try, so a failure here still reaches the rescheduling
                // in finally.
                val fallbackLayout = SeasonProgressMediumLayoutCache.load(appContext)
                val layout = runCatching {
                    loadSeasonProgressMediumLayout(appContext)
                }.onFailure { error ->
                    Log.e("GridOneWidget", "SeasonProgressMedium refresh layout failed", error)
                }.getOrNull() ?: fallbackLayout

                appWidgetIds.forEach { widgetId ->
                    runCatching {
                        appWidgetManager.updateAppWidget(
                            widgetId,
                            GridOneWidgetRemoteViews.renderSeasonProgressMedium(
                                context = appContext,
                                layout = layout,
                                options = appWidgetManager.getAppWidgetOptions(widgetId),
                            ),
                        )
                    }.onFailure { error ->
                        Log.e("GridOneWidget", "SeasonProgressMedium refresh update failed id=$widgetId", error)
                    }
                }
            } finally {
                // The next refresh is scheduled after every run, even a failed one, and only then
                // is the broadcast finished.
                WidgetAlarmScheduler.scheduleRefresh(
                    context = appContext,
                    providerClass = SeasonProgressMediumWidgetProvider::class.java,
                    refreshAction = ACTION_REFRESH,
                    requestCode = REFRESH_REQUEST_CODE,
                )
                pendingResult.finish()
            }
        }
    }

    companion object {
        private const val ACTION_REFRESH =
            "com.daltavan.f1.feature.widgets.SEASON_PROGRESS_MEDIUM_REFRESH"
        /**
         * Every schedule and cancel call for this provider uses this code, so it must stay the
         * same across them.
         */
        private const val REFRESH_REQUEST_CODE = 4203

        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(
                context = context,
                providerClass = SeasonProgressMediumWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
            )
        }

        /**
         * True when the scheduler finds at least one installed instance of this provider.
         */
        fun hasInstalledWidgets(context: Context): Boolean =
            WidgetAlarmScheduler.hasInstalledWidgets(context, SeasonProgressMediumWidgetProvider::class.java)
    }
}
