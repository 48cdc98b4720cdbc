/*
 * Shows the large season schedule widget: cached race content and season-progress layout are drawn
 * first, then fresh values are fetched in a coroutine and drawn again. onUpdate and the custom
 * refresh action in onReceive both follow this path, falling back to the cached values whenever a
 * fetch fails. goAsync keeps each broadcast alive until the coroutine ends. The refresh branch
 * also reschedules itself through WidgetAlarmScheduler, and onEnabled and onDisabled start and
 * cancel that schedule. When updateLockedWidgetsIfNeeded returns true, both update paths stop
 * early.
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

class SeasonScheduleLargeWidgetProvider : AppWidgetProvider() {
    companion object {
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.SEASON_SCHEDULE_LARGE_REFRESH"
        /**
         * Every scheduleRefresh and cancelRefresh call in this class passes this same code
         * together with ACTION_REFRESH, so a cancel names the same refresh that a schedule set up.
         */
        private const val REFRESH_REQUEST_CODE = 4218

        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(
                context = context,
                providerClass = SeasonScheduleLargeWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH
            )
        }

        fun hasInstalledWidgets(context: Context): Boolean {
            return WidgetAlarmScheduler.hasInstalledWidgets(context, SeasonScheduleLargeWidgetProvider::class.java)
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // A true result returns at once: no cached render and no background refresh happen for any
        // of the given ids.
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, seasonScheduleLargeWidgetItem())) return
        // The cached render comes before the async work, so the widget shows content even if the
        // fetch below is slow or fails.
        val content = RaceWidgetContentCache.load(context)
        val progressLayout = SeasonProgressMediumLayoutCache.load(context)
        appWidgetIds.forEach { appWidgetId ->
            appWidgetManager.updateAppWidget(
                appWidgetId,
                GridOneWidgetRemoteViews.renderSeasonScheduleLarge(context, content, progressLayout, appWidgetManager.getAppWidgetOptions(appWidgetId))
            )
        }
        // The pending result is finished in invokeOnCompletion, which runs whether the coroutine
        // completes, throws or is cancelled.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            // Any exception, and also a null result, falls back to the cached content loaded
            // above; the layout fetch falls back the same way.
            val refreshedContent = runCatching {
                RaceWidgetContentResolver(context).resolve()
            }.getOrNull() ?: content
            val refreshedLayout = runCatching { loadSeasonProgressMediumLayout(context) }.getOrNull() ?: progressLayout
            appWidgetIds.forEach { appWidgetId ->
                updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, seasonScheduleLargeWidgetItem()) {
                    GridOneWidgetRemoteViews.renderSeasonScheduleLarge(context, refreshedContent, refreshedLayout, appWidgetManager.getAppWidgetOptions(appWidgetId))
                }
            }
        }.invokeOnCompletion { pendingResult?.finish() }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A size change runs the full onUpdate for just this id, including the background refresh,
        // rather than only a cached redraw.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // This runs for every intent, before the action is checked, so system broadcasts reach the
        // scheduler as well as the refresh action.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context = context,
            intent = intent,
            providerClass = SeasonScheduleLargeWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH
        )
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }
        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(appContext, SeasonScheduleLargeWidgetProvider::class.java))
        Log.d("GridOneWidget", "SeasonScheduleLarge refresh action ids=${appWidgetIds.joinToString()}")
        // With no widgets placed, the refresh is cancelled and this branch returns before the
        // finally block, so nothing reschedules it.
        if (appWidgetIds.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(appContext, SeasonScheduleLargeWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
            return
        }
        if (updateLockedWidgetsIfNeeded(appWidgetManager, appContext, appWidgetIds, seasonScheduleLargeWidgetItem())) return
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                // Unlike onUpdate, the caches are read inside the coroutine, so no cached render
                // happens before the fetch in this path.
                val cachedContent = RaceWidgetContentCache.load(appContext)
                val cachedProgressLayout = SeasonProgressMediumLayoutCache.load(appContext)
                val refreshedContent = runCatching { RaceWidgetContentResolver(appContext).resolve() }
                    .onFailure { Log.e("GridOneWidget", "SeasonScheduleLarge refresh resolve failed", it) }
                    .getOrNull() ?: cachedContent
                val refreshedProgressLayout = runCatching { loadSeasonProgressMediumLayout(appContext) }
                    .onFailure { Log.e("GridOneWidget", "SeasonScheduleLarge progress layout failed", it) }
                    .getOrNull() ?: cachedProgressLayout
                appWidgetIds.forEach { appWidgetId ->
                    runCatching {
                        updateWidgetRespectingMembership(appWidgetManager, appContext, appWidgetId, seasonScheduleLargeWidgetItem()) {
                            GridOneWidgetRemoteViews.renderSeasonScheduleLarge(
                                appContext,
                                refreshedContent,
                                refreshedProgressLayout,
                                appWidgetManager.getAppWidgetOptions(appWidgetId)
                            )
                        }
                    }.onFailure {
                        Log.e("GridOneWidget", "SeasonScheduleLarge update failed id=$appWidgetId", it)
                    }
                }
            } finally {
                // Always reschedule and release the broadcast, even when the refresh fails
                WidgetAlarmScheduler.scheduleRefresh(
                    appContext,
                    SeasonScheduleLargeWidgetProvider::class.java,
                    ACTION_REFRESH,
                    REFRESH_REQUEST_CODE
                )
                // finish is called after scheduleRefresh, so the next refresh is requested before
                // the broadcast is released.
                pendingResult.finish()
            }
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // The application context is passed here, as in onDisabled, rather than the receiver's
        // context.
        WidgetAlarmScheduler.scheduleRefresh(
            context = context.applicationContext,
            providerClass = SeasonScheduleLargeWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler.cancelRefresh(
            context = context.applicationContext,
            providerClass = SeasonScheduleLargeWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE
        )
    }
}
