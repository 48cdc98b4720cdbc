/*
 * Keeps the medium classic schedule home-screen widget showing race content and refreshes it on a
 * repeating alarm. onUpdate draws cached content at once, then resolves fresh content in a
 * coroutine and draws again. The custom refresh broadcast in onReceive does the same
 * resolve-then-render work and schedules the next alarm when it finishes. onEnabled and onDisabled
 * start and stop that alarm, and a refresh that finds no placed widgets cancels it. Both update
 * paths return early when updateLockedWidgetsIfNeeded reports true.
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

class ClassicScheduleMediumWidgetProvider : AppWidgetProvider() {
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize or options change re-renders only this one widget through the normal update
        // path, which also starts a background resolve.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Runs for every incoming intent, the refresh action included, before the action check
        // below.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context = context,
            intent = intent,
            providerClass = ClassicScheduleMediumWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
        )

        // Any other action goes to AppWidgetProvider's default dispatch, which calls onUpdate,
        // onEnabled, onDisabled and the options callback.
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }

        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(appContext, ClassicScheduleMediumWidgetProvider::class.java),
        )
        // A refresh that fires with no placed widgets cancels the alarm and does not reschedule
        // it, so the cycle stops.
        if (appWidgetIds.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(
                context = appContext,
                providerClass = ClassicScheduleMediumWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
                requestCode = REFRESH_REQUEST_CODE,
            )
            return
        }
        val item = classicScheduleMediumWidgetItem()
        if (updateLockedWidgetsIfNeeded(appWidgetManager, appContext, appWidgetIds, item)) {
            return
        }

        // goAsync keeps the broadcast alive while the coroutine runs, and the finally block below
        // calls finish on every outcome.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                // Fresh content is preferred, and an exception or null result falls back to the
                // cached content.
                val content = runCatching { RaceWidgetContentResolver(appContext).resolve() }
                    .getOrNull()
                    ?: RaceWidgetContentCache.load(appContext)

                appWidgetIds.forEach { widgetId ->
                    runCatching {
                        // Each widget is wrapped in its own runCatching, so one failing id is
                        // logged and the rest still update.
                        updateWidgetRespectingMembership(appWidgetManager, appContext, widgetId, item) {
                            GridOneWidgetRemoteViews.renderClassicScheduleMedium(appContext, content)
                        }
                    }.onFailure { error ->
                        Log.e("GridOneWidget", "ClassicScheduleMedium refresh update failed id=$widgetId", error)
                    }
                }
            } finally {
                // Rescheduling in finally chains the next refresh even when resolving or rendering
                // threw, so the periodic cycle keeps running.
                WidgetAlarmScheduler.scheduleRefresh(
                    context = appContext,
                    providerClass = ClassicScheduleMediumWidgetProvider::class.java,
                    refreshAction = ACTION_REFRESH,
                    requestCode = REFRESH_REQUEST_CODE,
                )
                pendingResult.finish()
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val item = classicScheduleMediumWidgetItem()
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, item)) {
            return
        }

        // The cache is drawn synchronously so the widget shows content at once, before the
        // coroutine repaints it with fresh data.
        val cachedContent = RaceWidgetContentCache.load(context)
        appWidgetIds.forEach { appWidgetId ->
            runCatching {
                updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, item) {
                    GridOneWidgetRemoteViews.renderClassicScheduleMedium(context, cachedContent)
                }
            }
        }

        // Unlike the refresh path, this path neither reschedules the alarm nor logs failures.
        // invokeOnCompletion finishes the broadcast whether the job completes, fails or is
        // cancelled.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            val content = runCatching {
                RaceWidgetContentResolver(context).resolve()
            }.getOrNull() ?: cachedContent

            appWidgetIds.forEach { appWidgetId ->
                runCatching {
                    updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, item) {
                        GridOneWidgetRemoteViews.renderClassicScheduleMedium(context, content)
                    }
                }
            }
        }.invokeOnCompletion { pendingResult?.finish() }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetAlarmScheduler.scheduleRefresh(
            context = context.applicationContext,
            providerClass = ClassicScheduleMediumWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler.cancelRefresh(
            context = context.applicationContext,
            providerClass = ClassicScheduleMediumWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    companion object {
        /**
         * Marks refresh broadcasts, and onReceive compares intents against it to tell a refresh
         * from system widget events.
         */
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.CLASSIC_SCHEDULE_MEDIUM_REFRESH"
        /**
         * Scheduling and cancelling both pass this code, so cancelRefresh addresses the same alarm
         * that scheduleRefresh set.
         */
        private const val REFRESH_REQUEST_CODE = 4239

        /**
         * Lets other code start a refresh for this provider through the scheduler, using the same
         * refresh action.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(context, ClassicScheduleMediumWidgetProvider::class.java, ACTION_REFRESH)
        }

        fun hasInstalledWidgets(context: Context): Boolean =
            WidgetAlarmScheduler.hasInstalledWidgets(context, ClassicScheduleMediumWidgetProvider::class.java)
    }
}
