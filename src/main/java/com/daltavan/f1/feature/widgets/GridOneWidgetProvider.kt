package com.daltavan.f1.feature.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.launch

class GridOneWidgetProvider : AppWidgetProvider() {
    override fun onReceive(context: Context, intent: Intent) {
        // Runs for every broadcast, including refresh and system ones, before the action check.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context = context,
            intent = intent,
            providerClass = GridOneWidgetProvider::class.java,
            actionRefresh = ACTION_REFRESH
        )
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }
        val appContext = context.applicationContext
        val manager = AppWidgetManager.getInstance(appContext)
        val ids = manager.getAppWidgetIds(ComponentName(appContext, GridOneWidgetProvider::class.java))
        Log.d("GridOneWidget", "GridOne refresh action ids=${ids.joinToString()}")
        // With no widgets placed, the repeating refresh is cancelled instead of rescheduled.
        if (ids.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(appContext, GridOneWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
            return
        }
        // Returning here skips both the async update and the reschedule in the finally block.
        if (updateLockedWidgetsIfNeeded(manager, appContext, ids, defaultHomeWidgetItem())) return

        // goAsync keeps this broadcast alive past onReceive until finish() is called, so the
        // coroutine can resolve content before the process may be reclaimed.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                val content = runCatching {
                    RaceWidgetContentResolver(appContext).resolve()
                }.onFailure {
                    Log.e("GridOneWidget", "GridOne refresh resolve failed", it)
                }.getOrNull() ?: RaceWidgetContentCache.load(appContext)
                if (content != null) {
                    val entry = defaultHomeWidgetItem()
                    ids.forEach { id ->
                        runCatching {
                            updateWidgetRespectingMembership(manager, appContext, id, entry) {
                                GridOneWidgetRemoteViews.renderRaceSessionStackMedium(appContext, entry, content)
                            }
                        }.onFailure {
                            Log.e("GridOneWidget", "GridOne refresh update failed id=$id", it)
                        }
                    }
                }
            } finally {
                // Runs in finally so the next refresh is scheduled and the broadcast is finished
                // even if resolve or rendering throws.
                WidgetAlarmScheduler.scheduleRefresh(appContext, GridOneWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
                pendingResult.finish()
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, defaultHomeWidgetItem())) return

        // Cached content, possibly null, is drawn at once, then redrawn after a background
        // resolve.
        val cachedContent = RaceWidgetContentCache.load(context)
        appWidgetIds.forEach { appWidgetId ->
            appWidgetManager.updateAppWidget(appWidgetId, GridOneWidgetRemoteViews.renderRaceSessionStackMedium(context, defaultHomeWidgetItem(), cachedContent))
        }

        widgetUpdateScope.launch {
            val refreshedContent = runCatching {
                RaceWidgetContentResolver(context).resolve()
            }.getOrNull() ?: cachedContent
            val refreshedEntry = defaultHomeWidgetItem()
            appWidgetIds.forEach { appWidgetId ->
                updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, refreshedEntry) {
                    GridOneWidgetRemoteViews.renderRaceSessionStackMedium(context, refreshedEntry, refreshedContent)
                }
            }
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetAlarmScheduler.scheduleRefresh(
            context = context.applicationContext,
            providerClass = GridOneWidgetProvider::class.java,
            actionRefresh = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler.cancelRefresh(
            context = context.applicationContext,
            providerClass = GridOneWidgetProvider::class.java,
            actionRefresh = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE
        )
    }

    companion object {
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.GRIDONE_WIDGET_REFRESH"
        /**
         * Scheduling and cancelling must pass the same action and request code.
         */
        private const val REFRESH_REQUEST_CODE = 4200

        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(
                context = context,
                providerClass = GridOneWidgetProvider::class.java,
                actionRefresh = ACTION_REFRESH
            )
        }

        fun hasInstalledWidgets(context: Context): Boolean {
            return WidgetAlarmScheduler.hasInstalledWidgets(context, GridOneWidgetProvider::class.java)
        }
    }
}
