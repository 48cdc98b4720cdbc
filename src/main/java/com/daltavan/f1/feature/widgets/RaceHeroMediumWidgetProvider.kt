/*
 * Draws a home-screen widget of race content. Content comes from RaceWidgetContentResolver, with
 * RaceWidgetContentCache as the fallback, and is rendered through GridOneWidgetRemoteViews.
 * onUpdate shows cached content at once, then resolves fresh content on widgetUpdateScope while
 * goAsync keeps the broadcast alive. The custom refresh action does the same resolve-and-render
 * work and then reschedules itself through WidgetAlarmScheduler. This makes a chain of refreshes
 * that onEnabled starts and that stops in onDisabled or when no widgets remain. Both paths first
 * call updateLockedWidgetsIfNeeded and stop there when it returns true.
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

class RaceHeroMediumWidgetProvider : AppWidgetProvider() {
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize or other options change redraws only this widget, through the whole onUpdate
        // path.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Every broadcast reaches the scheduler before the action check, so it sees system
        // broadcasts as well as the refresh action.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context,
            intent,
            RaceHeroMediumWidgetProvider::class.java,
            ACTION_REFRESH,
        )
        // Other actions go to AppWidgetProvider, which dispatches them to onUpdate, onEnabled,
        // onDisabled and onAppWidgetOptionsChanged.
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }

        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(appContext, RaceHeroMediumWidgetProvider::class.java))
        Log.d("GridOneWidget", "RaceHeroMedium refresh action ids=${appWidgetIds.joinToString()}")
        // With no widgets left, the alarm is cancelled and nothing reschedules it, so the chain
        // ends.
        if (appWidgetIds.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(appContext, RaceHeroMediumWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
            return
        }
        // On true, the method returns before resolving content or rescheduling the refresh.
        if (updateLockedWidgetsIfNeeded(appWidgetManager, appContext, appWidgetIds, raceHeroMediumWidgetItem())) {
            return
        }

        // goAsync keeps the broadcast alive after onReceive returns, until finish runs in the
        // finally block.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            // Always reschedule and release the broadcast, even when resolving or rendering fails.
            try {
                // A resolver error is logged and the cache is used instead; if both give null, no
                // widget is redrawn, but the refresh is still rescheduled.
                val content = runCatching {
                    RaceWidgetContentResolver(appContext).resolve()
                }.onFailure { error -> Log.e("GridOneWidget", "RaceHeroMedium refresh resolve failed", error) }.getOrNull()
                    ?: RaceWidgetContentCache.load(appContext)
                if (content != null) {
                    val item = raceHeroMediumWidgetItem()
                    appWidgetIds.forEach { appWidgetId ->
                        runCatching {
                            updateWidgetRespectingMembership(appWidgetManager, appContext, appWidgetId, item) {
                                GridOneWidgetRemoteViews.renderRaceHeroMedium(appContext, item, content)
                            }
                        }.onFailure { error -> Log.e("GridOneWidget", "RaceHeroMedium refresh update failed id=$appWidgetId", error) }
                    }
                }
            } finally {
                // Running this in finally keeps the refresh chain going after every refresh,
                // whether it succeeded or failed.
                WidgetAlarmScheduler.scheduleRefresh(appContext, RaceHeroMediumWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
                pendingResult.finish()
            }
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, raceHeroMediumWidgetItem())) {
            return
        }
        // Cached content is drawn synchronously, so the widget shows something before the resolver
        // finishes.
        val cachedContent = RaceWidgetContentCache.load(context)
        appWidgetIds.forEach { appWidgetId ->
            appWidgetManager.updateAppWidget(
                appWidgetId,
                GridOneWidgetRemoteViews.renderRaceHeroMedium(context, raceHeroMediumWidgetItem(), cachedContent),
            )
        }

        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            // Resolver failures are dropped without logging here, and the cached content drawn
            // above is used again.
            val content = runCatching { RaceWidgetContentResolver(context).resolve() }.getOrNull() ?: cachedContent
            val item = raceHeroMediumWidgetItem()
            appWidgetIds.forEach { appWidgetId ->
                updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, item) {
                    GridOneWidgetRemoteViews.renderRaceHeroMedium(context, item, content)
                }
            }
        }.invokeOnCompletion { pendingResult?.finish() }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetAlarmScheduler.scheduleRefresh(context.applicationContext, RaceHeroMediumWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler.cancelRefresh(context.applicationContext, RaceHeroMediumWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
    }

    companion object {
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.RACE_HERO_MEDIUM_REFRESH"
        /**
         * The same value goes to scheduleRefresh and cancelRefresh, so both refer to one refresh.
         */
        private const val REFRESH_REQUEST_CODE = 4245

        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(context, RaceHeroMediumWidgetProvider::class.java, ACTION_REFRESH)
        }

        fun hasInstalledWidgets(context: Context): Boolean {
            return WidgetAlarmScheduler.hasInstalledWidgets(context, RaceHeroMediumWidgetProvider::class.java)
        }
    }
}
