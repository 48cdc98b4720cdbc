/*
 * Keeps a large news home-screen widget current by first painting cached content synchronously,
 * then resolving fresh content on a coroutine and repainting. A repeating alarm sends the private
 * refresh action back into onReceive, which re-resolves content, falls back to the cache, and
 * reschedules the next alarm in its finally block. onEnabled and onDisabled start and cancel that
 * alarm, while system refresh broadcasts become an update request. goAsync keeps each broadcast
 * alive until its coroutine calls finish.
 */
package com.daltavan.f1.feature.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import kotlinx.coroutines.launch

class NewsLargeWidgetProvider : AppWidgetProvider() {
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Re-runs the full update path for just this widget when its options change, which also
        // repaints it and reschedules the alarm.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // System refresh actions are routed to requestUpdate and return early, so they never reach
        // handleSystemBroadcast or the superclass.
        if (intent.action in WidgetAlarmScheduler.SYSTEM_REFRESH_ACTIONS) {
            requestUpdate(context)
            return
        }
        WidgetAlarmScheduler.handleSystemBroadcast(
            context = context,
            intent = intent,
            providerClass = NewsLargeWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
        )
        // Any action other than the private refresh goes to the base provider, which dispatches
        // the standard widget broadcasts to onUpdate, onEnabled and onDisabled.
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }
        val appContext = context.applicationContext
        val manager = AppWidgetManager.getInstance(appContext)
        val ids = manager.getAppWidgetIds(
            ComponentName(appContext, NewsLargeWidgetProvider::class.java),
        )
        // With no widgets placed there is nothing to repaint, so the alarm is cancelled and not
        // rescheduled, ending the refresh chain.
        if (ids.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(
                context = appContext,
                providerClass = NewsLargeWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
                requestCode = REFRESH_REQUEST_CODE,
            )
            return
        }

        // goAsync lets onReceive return while the coroutine runs; finish must be called once the
        // work ends, which is why it sits in finally.
        val pendingResult = goAsync()
        newsWidgetUpdateScope.launch {
            try {
                // Any exception from resolve is swallowed by runCatching, and it or a null result
                // falls back to a fresh cache read.
                val cachedContent = runCatching {
                    NewsWidgetContentResolver(appContext).resolve()
                }.getOrNull() ?: NewsWidgetContentCache.load(appContext)
                val views = NewsWidgetRemoteViews.renderLarge(appContext, cachedContent, fetchThumbnailsAsync = true)
                ids.forEach { manager.updateAppWidget(it, views) }
            } finally {
                // Rescheduling in finally keeps the alarm chain alive even when resolving,
                // rendering or updating throws.
                WidgetAlarmScheduler.scheduleRefresh(
                    context = appContext,
                    providerClass = NewsLargeWidgetProvider::class.java,
                    refreshAction = ACTION_REFRESH,
                    requestCode = REFRESH_REQUEST_CODE,
                    intervalMillis = NEWS_REFRESH_INTERVAL_MILLIS,
                    NEWS_REFRESH_INTERVAL_MILLIS,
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
        // Rendering from the cache synchronously gives the widget an immediate picture before the
        // slower resolve runs.
        val cachedContent = NewsWidgetContentCache.load(context)
        val initialViews = NewsWidgetRemoteViews.renderLargeSync(context, cachedContent)
        ids.forEach { manager.updateAppWidget(it, initialViews) }

        WidgetAlarmScheduler.scheduleRefresh(
            context = context.applicationContext,
            providerClass = NewsLargeWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
            intervalMillis = NEWS_REFRESH_INTERVAL_MILLIS,
            NEWS_REFRESH_INTERVAL_MILLIS,
        )

        val pendingResult = goAsync()
        newsWidgetUpdateScope.launch {
            try {
                val content = runCatching {
                    NewsWidgetContentResolver(context).resolve()
                }.getOrNull() ?: cachedContent
                val views = NewsWidgetRemoteViews.renderLarge(context, content, fetchThumbnailsAsync = true)
                ids.forEach { manager.updateAppWidget(it, views) }
            } finally {
                pendingResult.finish()
            }
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetAlarmScheduler.scheduleRefresh(
            context = context.applicationContext,
            providerClass = NewsLargeWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
            intervalMillis = NEWS_REFRESH_INTERVAL_MILLIS,
            NEWS_REFRESH_INTERVAL_MILLIS,
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler.cancelRefresh(
            context = context.applicationContext,
            providerClass = NewsLargeWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    companion object {
        private const val ACTION_REFRESH = "com.daltavan.f1.action.REFRESH_NEWS_LARGE"
        /**
         * 15 × 60 × 1000 = 900,000 ms, that is 15 minutes between refreshes.
         */
        private const val NEWS_REFRESH_INTERVAL_MILLIS = 15L * 60L * 1000L
        /**
         * scheduleRefresh and cancelRefresh both receive this same value, so a cancel targets the
         * alarm that was scheduled.
         */
        private const val REFRESH_REQUEST_CODE = 4252

        /**
         * Lets other code ask for a refresh of this provider's widgets, delegating to the
         * scheduler with this class and refresh action.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(
                context = context,
                providerClass = NewsLargeWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
            )
        }
    }
}
