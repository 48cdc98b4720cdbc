/*
 * Keeps a home-screen news widget filled with content and refreshes it on a repeating schedule.
 * System updates, size or option changes and a custom refresh broadcast all go through one private
 * method. That method resolves news content on a coroutine, falls back to cached content, renders
 * three size variants and pushes one responsive view set to each widget id. Of these paths, only
 * the custom refresh action reschedules the next refresh. The refresh is cancelled once no widgets
 * remain.
 */
package com.daltavan.f1.feature.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.SizeF
import android.widget.RemoteViews
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class NewsAppWidgetProvider : AppWidgetProvider() {
    override fun onReceive(context: Context, intent: Intent) {
        // Every broadcast, including the refresh action, reaches the scheduler before the action
        // check below.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context = context,
            intent = intent,
            providerClass = NewsAppWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH
        )
        // The base class dispatches other broadcasts to onUpdate, onAppWidgetOptionsChanged and
        // onDisabled.
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }
        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val ids = appWidgetManager.getAppWidgetIds(
            ComponentName(appContext, NewsAppWidgetProvider::class.java)
        )
        // With no placed widgets there is nothing to update, so the refresh chain is cancelled and
        // not rescheduled.
        if (ids.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(appContext, NewsAppWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
            return
        }
        updateNewsInternal(
            appContext = appContext,
            appWidgetManager = appWidgetManager,
            appWidgetIds = ids,
            isAlarmRefresh = true
        )
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        updateNewsInternal(
            appContext = context.applicationContext,
            appWidgetManager = appWidgetManager,
            appWidgetIds = appWidgetIds,
            isAlarmRefresh = false
        )
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Only the changed widget is re-rendered, and false keeps this path from rescheduling the
        // refresh.
        updateNewsInternal(context.applicationContext, appWidgetManager, intArrayOf(appWidgetId), false)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler.cancelRefresh(context.applicationContext, NewsAppWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
    }

    private fun updateNewsInternal(
        appContext: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        isAlarmRefresh: Boolean
    ) {
        // goAsync keeps the broadcast alive until the coroutine ends.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                // Fall back to the cached content when fetching fresh content fails
                val content = runCatching { NewsWidgetContentResolver(appContext).resolve() }.getOrNull()
                    ?: NewsWidgetContentCache.load(appContext)
                val small = NewsWidgetRemoteViews.renderSmall(appContext, content)
                val medium = NewsWidgetRemoteViews.renderMedium(appContext, content)
                val large = NewsWidgetRemoteViews.renderLarge(appContext, content)
                // The launcher uses the largest entry that fits the widget's current size. For
                // example, a 250x150 dp widget gets the medium layout, because 240x110 fits but
                // 240x240 does not.
                val responsiveViews = RemoteViews(
                    mapOf(
                        SizeF(110f, 110f) to small,
                        SizeF(240f, 110f) to medium,
                        SizeF(240f, 240f) to large
                    )
                )
                appWidgetIds.forEach { appWidgetId ->
                    appWidgetManager.safeUpdateAppWidget(appWidgetId, responsiveViews)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                Log.e("GridOneConsolidatedWidget", "Failed to update news widgets", error)
            } finally {
                // This runs in finally, so an alarm-driven refresh schedules the next one even
                // after an error. Both timing arguments are 30 × 60,000 = 1,800,000 ms, which is
                // 30 minutes.
                if (isAlarmRefresh) {
                    WidgetAlarmScheduler.scheduleRefresh(appContext, NewsAppWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE, 30L * 60_000L, 30L * 60_000L)
                }
            }
        }.invokeOnCompletion { pendingResult?.finish() }
    }

    companion object {
        const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.CONSOLIDATED_NEWS_REFRESH"
        /**
         * The same request code goes to both scheduleRefresh and cancelRefresh.
         */
        private const val REFRESH_REQUEST_CODE = 4507

        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(context, NewsAppWidgetProvider::class.java, ACTION_REFRESH)
        }
    }
}
