/*
 * Keeps a large race-scenery home-screen widget current by rendering content from
 * RaceWidgetContentResolver, or from RaceWidgetContentCache when resolving fails, through
 * GridOneWidgetRemoteViews. An alarm managed by WidgetAlarmScheduler sends ACTION_REFRESH. Each
 * refresh resolves content off the main thread with goAsync and widgetUpdateScope, then schedules
 * the next alarm. onEnabled starts the alarm; onDisabled, or a refresh that finds no placed
 * widgets, cancels it. When updateLockedWidgetsIfNeeded returns true, it has handled the widgets,
 * and no content is loaded.
 */
package com.daltavan.f1.feature.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import kotlinx.coroutines.launch

class RaceSceneryLargeWidgetProvider : AppWidgetProvider() {
    override fun onReceive(context: Context, intent: Intent) {
        // System refresh actions become an update request and return early, so they never reach
        // the scheduler hook or the super dispatch below.
        if (intent.action in WidgetAlarmScheduler.SYSTEM_REFRESH_ACTIONS) {
            requestUpdate(context)
            return
        }
        // Runs for every other broadcast, including ACTION_REFRESH and the standard widget
        // broadcasts, before the action is dispatched.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context = context,
            intent = intent,
            providerClass = RaceSceneryLargeWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
        )
        when (intent.action) {
            ACTION_REFRESH -> {
                val appContext = context.applicationContext
                val appWidgetManager = AppWidgetManager.getInstance(appContext)
                val componentName = ComponentName(appContext, RaceSceneryLargeWidgetProvider::class.java)
                val widgetIds = appWidgetManager.getAppWidgetIds(componentName)
                // With no placed widgets, the alarm is cancelled and, because of the early return,
                // not rescheduled.
                if (widgetIds.isEmpty()) {
                    WidgetAlarmScheduler.cancelRefresh(
                        context = appContext,
                        providerClass = RaceSceneryLargeWidgetProvider::class.java,
                        refreshAction = ACTION_REFRESH,
                        requestCode = REFRESH_REQUEST_CODE,
                    )
                    return
                }
                // A true result means the widgets were already handled, so no content is resolved
                // and the alarm is not rescheduled on this path.
                if (updateLockedWidgetsIfNeeded(appWidgetManager, appContext, widgetIds, raceSceneryLargeWidgetItem())) {
                    return
                }
                // goAsync keeps the broadcast alive while the coroutine runs; the finally block
                // below releases it.
                val pendingResult = goAsync()
                widgetUpdateScope.launch {
                    try {
                        // Fall back to cached content when resolving fresh content fails.
                        val content = runCatching { RaceWidgetContentResolver(appContext).resolve() }.getOrNull()
                            ?: RaceWidgetContentCache.load(appContext)
                        widgetIds.forEach { widgetId ->
                            updateWidgetRespectingMembership(
                                appWidgetManager = appWidgetManager,
                                context = appContext,
                                appWidgetId = widgetId,
                                item = raceSceneryLargeWidgetItem(),
                            ) {
                                GridOneWidgetRemoteViews.renderRaceSceneryLarge(appContext, content)
                            }
                        }
                    } finally {
                        // Always reschedule and release the broadcast, even on failure.
                        WidgetAlarmScheduler.scheduleRefresh(
                            context = appContext,
                            providerClass = RaceSceneryLargeWidgetProvider::class.java,
                            refreshAction = ACTION_REFRESH,
                            requestCode = REFRESH_REQUEST_CODE,
                        )
                        pendingResult.finish()
                    }
                }
            }
            else -> super.onReceive(context, intent)
        }
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        if (updateLockedWidgetsIfNeeded(manager, context, ids, raceSceneryLargeWidgetItem())) {
            return
        }
        // Render cached content right away, then refresh with resolved content.
        val cachedContent = RaceWidgetContentCache.load(context)
        ids.forEach { widgetId ->
            updateWidgetRespectingMembership(manager, context, widgetId, raceSceneryLargeWidgetItem()) {
                GridOneWidgetRemoteViews.renderRaceSceneryLarge(context, cachedContent)
            }
        }
        val pendingResult = goAsync()
        // Cached content is drawn first so the widget shows something at once. Unlike the
        // ACTION_REFRESH path, this launch does not reschedule the alarm. invokeOnCompletion
        // finishes the broadcast whether the coroutine completes normally or throws.
        widgetUpdateScope.launch {
            // runCatching turns any throwable from resolve into null, so the cached content loaded
            // above is reused without reading the cache again.
            val content = runCatching { RaceWidgetContentResolver(context).resolve() }.getOrNull() ?: cachedContent
            ids.forEach { widgetId ->
                updateWidgetRespectingMembership(manager, context, widgetId, raceSceneryLargeWidgetItem()) {
                    GridOneWidgetRemoteViews.renderRaceSceneryLarge(context, content)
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
        // Only the widget whose options changed is rendered again, through the same locked check,
        // cache draw and async resolve as onUpdate.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // The first placed widget starts the refresh alarm, using the same action and request code
        // that cancelRefresh receives.
        WidgetAlarmScheduler.scheduleRefresh(
            context = context.applicationContext,
            providerClass = RaceSceneryLargeWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // The last removed widget stops the refresh alarm that onEnabled started.
        WidgetAlarmScheduler.cancelRefresh(
            context = context.applicationContext,
            providerClass = RaceSceneryLargeWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    companion object {
        /**
         * onReceive matches this action to pick out the refresh broadcast, and every schedule and
         * cancel call passes it with REFRESH_REQUEST_CODE.
         */
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.RACE_SCENERY_LARGE_REFRESH"
        private const val REFRESH_REQUEST_CODE = 4243

        /**
         * Public entry point for asking for a redraw; onReceive also calls it for system refresh
         * actions.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(
                context = context,
                providerClass = RaceSceneryLargeWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
            )
        }

        fun hasInstalledWidgets(context: Context): Boolean =
            WidgetAlarmScheduler.hasInstalledWidgets(context, RaceSceneryLargeWidgetProvider::class.java)
    }
}
