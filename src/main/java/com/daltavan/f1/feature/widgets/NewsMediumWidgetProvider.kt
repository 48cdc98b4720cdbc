/*
 * Keeps a medium news home-screen widget current by first drawing cached content at once and then
 * redrawing with freshly resolved content in a coroutine. A repeating alarm delivers
 * ACTION_REFRESH every 15 minutes, and each delivery redraws every placed instance. Both
 * background paths hold the broadcast open with goAsync and release it in a finally block. The
 * alarm is scheduled on enable, on each update and after each alarm run. It is cancelled on
 * disable, or when an alarm fires while no instances remain.
 */
package com.daltavan.f1.feature.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import kotlinx.coroutines.launch

class NewsMediumWidgetProvider : AppWidgetProvider() {
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize redraws only the affected instance: its id is wrapped in a one-element array,
        // and this path also reschedules the alarm.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        // System refresh actions become an update request and return early, so they never reach
        // handleSystemBroadcast or the base-class dispatch below.
        if (intent.action in WidgetAlarmScheduler.SYSTEM_REFRESH_ACTIONS) {
            requestUpdate(context)
            return
        }
        WidgetAlarmScheduler.handleSystemBroadcast(
            context = context,
            intent = intent,
            providerClass = NewsMediumWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
        )
        // Any action other than this provider's own refresh goes to AppWidgetProvider, which
        // dispatches standard widget broadcasts to onUpdate, onEnabled and onDisabled.
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }

        val appContext = context.applicationContext
        val manager = AppWidgetManager.getInstance(appContext)
        val ids = manager.getAppWidgetIds(ComponentName(appContext, NewsMediumWidgetProvider::class.java))
        // An empty id list means the alarm fires with no widget placed, so it is cancelled rather
        // than rescheduled and nothing is fetched.
        if (ids.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(
                context = appContext,
                providerClass = NewsMediumWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
                requestCode = REFRESH_REQUEST_CODE,
            )
            return
        }

        // goAsync lets the coroutine outlive onReceive; finish must run exactly once, which is why
        // it sits in the finally block.
        val pendingResult = goAsync()
        newsWidgetUpdateScope.launch {
            try {
                // Fall back to the cached content when fetching fresh content fails.
                val content = runCatching {
                    NewsWidgetContentResolver(appContext).resolve()
                }.getOrNull() ?: NewsWidgetContentCache.load(appContext)
                val views = NewsWidgetRemoteViews.renderMedium(
                    context = appContext,
                    content = content,
                    fetchThumbnailsAsync = true,
                )
                ids.forEach { id -> manager.updateAppWidget(id, views) }
            } finally {
                // Rescheduling in finally keeps the alarm chain alive even if rendering throws;
                // with the initial delay equal to the interval, the next run comes about 15
                // minutes after this one ends.
                WidgetAlarmScheduler.scheduleRefresh(
                    context = appContext,
                    providerClass = NewsMediumWidgetProvider::class.java,
                    refreshAction = ACTION_REFRESH,
                    requestCode = REFRESH_REQUEST_CODE,
                    intervalMillis = NEWS_REFRESH_INTERVAL_MILLIS,
                    initialDelayMillis = NEWS_REFRESH_INTERVAL_MILLIS,
                )
                pendingResult.finish()
            }
        }
    }

    override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        ids: IntArray,
    ) {
        // Show cached content right away, then refresh it in the background.
        val cached = NewsWidgetContentCache.load(context)
        // The synchronous render gives the instances something to show before any network work
        // starts; thumbnails are only fetched in the later asynchronous render.
        val views = NewsWidgetRemoteViews.renderMediumSync(context, cached)
        ids.forEach { id -> manager.updateAppWidget(id, views) }

        val appContext = context.applicationContext
        WidgetAlarmScheduler.scheduleRefresh(
            context = appContext,
            providerClass = NewsMediumWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
            intervalMillis = NEWS_REFRESH_INTERVAL_MILLIS,
            initialDelayMillis = NEWS_REFRESH_INTERVAL_MILLIS,
        )

        // The alarm is already scheduled above, so the async block only redraws and finishes the
        // broadcast.
        val pendingResult = goAsync()
        newsWidgetUpdateScope.launch {
            try {
                val content = runCatching {
                    NewsWidgetContentResolver(context).resolve()
                }.getOrNull() ?: cached
                val alarmViews = NewsWidgetRemoteViews.renderMedium(
                    context = context,
                    content = content,
                    fetchThumbnailsAsync = true,
                )
                ids.forEach { id -> manager.updateAppWidget(id, alarmViews) }
            } finally {
                pendingResult.finish()
            }
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // Arms the alarm when the first instance is added; the first run comes one interval later.
        WidgetAlarmScheduler.scheduleRefresh(
            context = context.applicationContext,
            providerClass = NewsMediumWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
            intervalMillis = NEWS_REFRESH_INTERVAL_MILLIS,
            initialDelayMillis = NEWS_REFRESH_INTERVAL_MILLIS,
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler.cancelRefresh(
            context = context.applicationContext,
            providerClass = NewsMediumWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    companion object {
        private const val ACTION_REFRESH = "com.daltavan.f1.action.REFRESH_NEWS_MEDIUM"
        private const val REFRESH_REQUEST_CODE = 4251
        /**
         * 15 × 60,000 ms gives 900,000 ms, which is 15 minutes.
         */
        private const val NEWS_REFRESH_INTERVAL_MILLIS = 15 * 60_000L

        /**
         * Also used by onReceive for system refresh actions; it passes this provider's class and
         * refresh action to the scheduler.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(
                context = context,
                providerClass = NewsMediumWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
            )
        }
    }
}
