/*
 * Keeps a large schedule widget on the home screen up to date. onUpdate first draws cached content
 * at once, then resolves fresh content in a background coroutine under goAsync and draws the
 * widgets again. A custom refresh broadcast runs the same resolve-and-render path and re-arms its
 * alarm through WidgetAlarmScheduler after each run. That alarm is armed in onEnabled and
 * cancelled in onDisabled, or when no instances remain. Each path lets updateLockedWidgetsIfNeeded
 * end the update early, and rendering is wrapped per widget id so one failure doesn't stop the
 * rest.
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

class ClassicScheduleLargeWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        val widgetItem = classicScheduleLargeWidgetItem()
        // When updateLockedWidgetsIfNeeded returns true, the update stops here, and neither cached
        // nor fresh content is drawn by this method.
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, widgetItem)) {
            return
        }

        // Render cached content right away, then refresh it in the background.
        val stableContent = RaceWidgetContentCache.load(context)
        // Each id renders inside its own runCatching, so an exception for one widget does not skip
        // the remaining ids; failures in this pass are dropped without logging.
        appWidgetIds.forEach { appWidgetId ->
            runCatching {
                updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, widgetItem) {
                    GridOneWidgetRemoteViews.renderClassicScheduleLarge(context, stableContent)
                }
            }
        }

        // goAsync keeps the broadcast alive after onUpdate returns so the coroutine can finish;
        // invokeOnCompletion releases it whether the coroutine ends normally or by exception.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            // If resolve throws or returns null, stableContent is used, so the second pass redraws
            // the cached content rather than leaving the widget without data.
            val freshContent = runCatching {
                RaceWidgetContentResolver(context).resolve()
            }.getOrNull() ?: stableContent

            appWidgetIds.forEach { appWidgetId ->
                runCatching {
                    updateWidgetRespectingMembership(
                        appWidgetManager,
                        context,
                        appWidgetId,
                        widgetItem
                    ) {
                        GridOneWidgetRemoteViews.renderClassicScheduleLarge(
                            context,
                            freshContent
                        )
                    }
                }
            }
        }.invokeOnCompletion { pendingResult?.finish() }
    }

    override fun onReceive(
        context: Context,
        intent: Intent
    ) {
        // Every intent reaches the scheduler first, including the standard widget broadcasts,
        // before the action check below filters them.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context,
            intent,
            ClassicScheduleLargeWidgetProvider::class.java,
            ACTION_REFRESH
        )

        // Any other action goes to AppWidgetProvider's own dispatch, which calls onUpdate,
        // onEnabled, onDisabled and the other callbacks.
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }

        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val componentName = ComponentName(appContext, ClassicScheduleLargeWidgetProvider::class.java)
        // The refresh broadcast carries no ids, so they are looked up here; an empty array means
        // no instances remain, and the alarm is cancelled instead of rescheduled.
        val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
        if (appWidgetIds.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(appContext, ClassicScheduleLargeWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
            return
        }

        val widgetItem = classicScheduleLargeWidgetItem()
        if (updateLockedWidgetsIfNeeded(appWidgetManager, appContext, appWidgetIds, widgetItem)) {
            return
        }

        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                val freshContent = runCatching {
                    RaceWidgetContentResolver(appContext).resolve()
                }.getOrNull() ?: RaceWidgetContentCache.load(appContext)
                appWidgetIds.forEach { appWidgetId ->
                    runCatching {
                        updateWidgetRespectingMembership(
                            appWidgetManager,
                            appContext,
                            appWidgetId,
                            widgetItem
                        ) {
                            GridOneWidgetRemoteViews.renderClassicScheduleLarge(
                                appContext,
                                freshContent
                            )
                        }
                    }.onFailure { throwable ->
                        Log.e(
                            "GridOneWidget",
                            "ClassicScheduleLarge refresh update failed id=$appWidgetId",
                            throwable
                        )
                    }
                }
            } finally {
                // Always reschedule the next refresh and release the broadcast.
                WidgetAlarmScheduler.scheduleRefresh(
                    appContext,
                    ClassicScheduleLargeWidgetProvider::class.java,
                    ACTION_REFRESH,
                    REFRESH_REQUEST_CODE
                )
                pendingResult.finish()
            }
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A change of options, such as a resize, reruns the whole onUpdate for this one id,
        // including both the cached and the fresh render.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val appContext = context.applicationContext
        // Arms the periodic refresh when the provider is enabled; onDisabled cancels it with the
        // same action and request code, so both calls address the same alarm.
        WidgetAlarmScheduler.scheduleRefresh(appContext, ClassicScheduleLargeWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        val appContext = context.applicationContext
        WidgetAlarmScheduler.cancelRefresh(appContext, ClassicScheduleLargeWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
    }

    companion object {
        /**
         * ACTION_REFRESH and REFRESH_REQUEST_CODE are passed together to every scheduleRefresh and
         * cancelRefresh call in this class.
         */
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.CLASSIC_SCHEDULE_LARGE_REFRESH"
        private const val REFRESH_REQUEST_CODE = 4240

        /**
         * Lets code outside the provider ask the scheduler for an update under this provider's
         * refresh action.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(context, ClassicScheduleLargeWidgetProvider::class.java, ACTION_REFRESH)
        }

        fun hasInstalledWidgets(context: Context): Boolean = WidgetAlarmScheduler.hasInstalledWidgets(context, ClassicScheduleLargeWidgetProvider::class.java)
    }
}
