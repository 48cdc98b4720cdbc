/*
 * Keeps a small news widget on the home screen filled with content. Each update first draws the
 * cached content. It then resolves fresh content on a background coroutine and redraws, falling
 * back to the cache when resolving throws or returns null. A repeating alarm, managed through
 * WidgetAlarmScheduler, sends ACTION_REFRESH back to onReceive, which refreshes every placed
 * instance and reschedules itself. onEnabled starts that alarm, and onDisabled or an empty
 * instance list cancels it.
 */
package com.daltavan.f1.feature.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import kotlinx.coroutines.launch

class NewsSmallWidgetProvider : AppWidgetProvider() {
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Redraws only the resized instance by reusing the whole onUpdate path, including its
        // cache-first render and background fetch.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // System refresh actions become an update request and return before super, so the base
        // class never handles them directly.
        if (intent.action in WidgetAlarmScheduler.SYSTEM_REFRESH_ACTIONS) {
            requestUpdate(context)
            return
        }
        // Every other intent, ACTION_REFRESH included, passes through the scheduler before
        // dispatch continues.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context,
            intent,
            NewsSmallWidgetProvider::class.java,
            ACTION_REFRESH,
        )

        // Standard widget broadcasts go to super, which routes them to onUpdate, onEnabled,
        // onDisabled and the other callbacks.
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }

        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(appContext, NewsSmallWidgetProvider::class.java))
        // With no placed instances the alarm would fire for nothing, so it is cancelled here
        // instead of rescheduled.
        if (appWidgetIds.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(appContext, NewsSmallWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
            return
        }
        // goAsync lets the coroutine outlive onReceive; the finish call in the finally block
        // releases the broadcast even when rendering throws.
        val pendingResult = goAsync()
        newsWidgetUpdateScope.launch {
            try {
                // runCatching turns a failed fetch into null, so the stored cache is shown instead
                // of the exception propagating.
                val freshContent = runCatching { NewsWidgetContentResolver(appContext).resolve() }.getOrNull()
                val content = freshContent ?: NewsWidgetContentCache.load(appContext)
                val views = NewsWidgetRemoteViews.renderSmall(appContext, content)
                for (id in appWidgetIds) {
                    appWidgetManager.updateAppWidget(id, views)
                }
            } finally {
                // Rescheduling in finally keeps the refresh chain going after a failed refresh;
                // both timing arguments are 900,000 ms.
                WidgetAlarmScheduler.scheduleRefresh(
                    appContext,
                    NewsSmallWidgetProvider::class.java,
                    ACTION_REFRESH,
                    REFRESH_REQUEST_CODE,
                    NEWS_REFRESH_INTERVAL_MILLIS,
                    NEWS_REFRESH_INTERVAL_MILLIS,
                )
                pendingResult.finish()
            }
        }
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // The cache is drawn synchronously first, so an instance shows content before the fetch
        // completes.
        val cachedContent = NewsWidgetContentCache.load(context)
        val cachedViews = NewsWidgetRemoteViews.renderSmall(context, cachedContent)
        for (id in ids) {
            manager.updateAppWidget(id, cachedViews)
        }
        WidgetAlarmScheduler.scheduleRefresh(
            context.applicationContext,
            NewsSmallWidgetProvider::class.java,
            ACTION_REFRESH,
            REFRESH_REQUEST_CODE,
            NEWS_REFRESH_INTERVAL_MILLIS,
            NEWS_REFRESH_INTERVAL_MILLIS,
        )

        val pendingResult = goAsync()
        newsWidgetUpdateScope.launch {
            try {
                val freshContent = runCatching {
                    NewsWidgetContentResolver(context).resolve()
                }.getOrNull()
                // When resolving fails, the second render simply repeats the cached content
                // already drawn above.
                val updatedContent = freshContent ?: cachedContent
                val views = NewsWidgetRemoteViews.renderSmall(context, updatedContent)
                for (id in ids) {
                    manager.updateAppWidget(id, views)
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetAlarmScheduler.scheduleRefresh(
            context.applicationContext,
            NewsSmallWidgetProvider::class.java,
            ACTION_REFRESH,
            REFRESH_REQUEST_CODE,
            NEWS_REFRESH_INTERVAL_MILLIS,
            NEWS_REFRESH_INTERVAL_MILLIS,
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler.cancelRefresh(context.applicationContext, NewsSmallWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
    }

    companion object {
        private const val ACTION_REFRESH = "com.daltavan.f1.action.REFRESH_NEWS_SMALL"
        private const val REFRESH_REQUEST_CODE = 4250
        /**
         * 15 * 60 * 1000 = 900,000 ms, a 15-minute refresh period.
         */
        private const val NEWS_REFRESH_INTERVAL_MILLIS = 15L * 60L * 1000L

        /**
         * Called from the system-action branch of onReceive; it asks the scheduler for an update
         * of this provider using ACTION_REFRESH.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(context, NewsSmallWidgetProvider::class.java, ACTION_REFRESH)
        }
    }
}
