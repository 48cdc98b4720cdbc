/*
 * Keeps a small race widget current. Each update first draws cached content at once, then resolves
 * fresh content on a coroutine and redraws, falling back to the cache when resolving throws or
 * returns null. A refresh alarm is scheduled when the first instance is enabled, cancelled when
 * the last is disabled or none remain, and scheduled again after each handled refresh broadcast.
 * onReceive turns system refresh actions into requestUpdate, passes every other broadcast through
 * the scheduler, and handles its own refresh action itself. Both rendering paths call goAsync so
 * the broadcast stays alive until the coroutine ends.
 */
package com.daltavan.f1.feature.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import kotlinx.coroutines.launch

class RaceScenerySmallWidgetProvider : AppWidgetProvider() {
    companion object {
        /**
         * Tags the alarm's broadcast so onReceive can tell it apart from the standard widget
         * broadcasts.
         */
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.RACE_SCENERY_SMALL_REFRESH"
        /**
         * The same code is passed to every schedule and cancel call, so all of them refer to one
         * alarm.
         */
        private const val REFRESH_REQUEST_CODE = 4220

        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(context, RaceScenerySmallWidgetProvider::class.java, ACTION_REFRESH)
        }

        fun hasInstalledWidgets(context: Context): Boolean {
            return WidgetAlarmScheduler.hasInstalledWidgets(context, RaceScenerySmallWidgetProvider::class.java)
        }
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // When the lock helper returns true it has handled these ids, so no content is drawn here.
        if (updateLockedWidgetsIfNeeded(manager, context, ids, raceScenerySmallWidgetItem())) return
        // Drawing the cache synchronously means the widget shows something even if the async
        // refresh below is slow or fails.
        val cached = RaceWidgetContentCache.load(context)
        ids.forEach { id ->
            updateWidgetRespectingMembership(manager, context, id, raceScenerySmallWidgetItem()) {
                GridOneWidgetRemoteViews.renderRaceScenerySmall(context, cached)
            }
        }
        // Re-render with fresh content, falling back to the cached content on failure.
        val pendingResult = goAsync()
        // invokeOnCompletion finishes the broadcast whether the job completes normally, throws or
        // is cancelled.
        widgetUpdateScope.launch {
            val content = runCatching {
                RaceWidgetContentResolver(context).resolve()
            }.getOrNull() ?: cached
            ids.forEach { id ->
                updateWidgetRespectingMembership(manager, context, id, raceScenerySmallWidgetItem()) {
                    GridOneWidgetRemoteViews.renderRaceScenerySmall(context, content)
                }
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
        // Sends only the changed id through the full onUpdate path, so a resize also triggers the
        // async refresh.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetAlarmScheduler.scheduleRefresh(
            context = context.applicationContext,
            providerClass = RaceScenerySmallWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler.cancelRefresh(
            context = context.applicationContext,
            providerClass = RaceScenerySmallWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Returns before the scheduler sees these actions; they only request an update.
        if (intent.action in WidgetAlarmScheduler.SYSTEM_REFRESH_ACTIONS) {
            requestUpdate(context)
            return
        }
        WidgetAlarmScheduler.handleSystemBroadcast(
            context = context,
            intent = intent,
            providerClass = RaceScenerySmallWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
        )
        // Any other action goes to AppWidgetProvider's own dispatch, which calls onUpdate,
        // onEnabled, onDisabled or onAppWidgetOptionsChanged.
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }

        val appContext = context.applicationContext
        val manager = AppWidgetManager.getInstance(appContext)
        val ids = manager.getAppWidgetIds(ComponentName(appContext, RaceScenerySmallWidgetProvider::class.java))
        // With no instances left the alarm is cancelled and, because of the return, never
        // scheduled again.
        if (ids.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(
                context = appContext,
                providerClass = RaceScenerySmallWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
                requestCode = REFRESH_REQUEST_CODE,
            )
            return
        }
        if (updateLockedWidgetsIfNeeded(manager, appContext, ids, raceScenerySmallWidgetItem())) return
        // The finally block reschedules the alarm and finishes the broadcast even if resolving or
        // rendering throws.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                val content = runCatching {
                    RaceWidgetContentResolver(appContext).resolve()
                }.getOrNull() ?: RaceWidgetContentCache.load(appContext)
                ids.forEach { id ->
                    updateWidgetRespectingMembership(manager, appContext, id, raceScenerySmallWidgetItem()) {
                        GridOneWidgetRemoteViews.renderRaceScenerySmall(appContext, content)
                    }
                }
            } finally {
                WidgetAlarmScheduler.scheduleRefresh(
                    context = appContext,
                    providerClass = RaceScenerySmallWidgetProvider::class.java,
                    refreshAction = ACTION_REFRESH,
                    requestCode = REFRESH_REQUEST_CODE,
                )
                pendingResult.finish()
            }
        }
    }
}
