/*
 * Draws a small season-progress home-screen widget and refreshes it on a 30-minute alarm. Every
 * broadcast goes to WidgetAlarmScheduler first. Only the private refresh action is handled here;
 * all other actions go to the base class. onUpdate draws the cached layout at once, then redraws
 * from a background load. Both paths fall back to the cache if loading throws. Both also stop
 * early when updateLockedWidgetsIfNeeded returns true.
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

class SeasonProgressSnapshotSmallWidgetProvider : AppWidgetProvider() {
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Any size or option change re-runs the full update path for this one widget only.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Called before the action check, so the scheduler sees every broadcast, including the
        // standard widget ones.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context = context,
            intent = intent,
            providerClass = SeasonProgressSnapshotSmallWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
        )

        // The base class turns standard widget broadcasts into onUpdate, onEnabled, onDisabled and
        // the other callbacks.
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }

        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(appContext, SeasonProgressSnapshotSmallWidgetProvider::class.java),
        )
        // With no widgets placed there is nothing to refresh, so the alarm is cancelled and not
        // scheduled again.
        if (appWidgetIds.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(
                appContext,
                SeasonProgressSnapshotSmallWidgetProvider::class.java,
                ACTION_REFRESH,
                REFRESH_REQUEST_CODE,
            )
            return
        }

        val item = seasonProgressSnapshotSmallWidgetItem()
        // When this returns true, nothing is loaded or rescheduled on this refresh.
        if (updateLockedWidgetsIfNeeded(appWidgetManager, appContext, appWidgetIds, item)) {
            return
        }

        // goAsync keeps the broadcast alive after onReceive returns, until finish is called in the
        // finally block below.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                // A failed load is logged and replaced by the cached layout, so every widget still
                // gets drawn.
                val layout = runCatching { loadSeasonProgressMediumLayout(appContext) }
                    .onFailure { Log.e("GridOneWidget", "SeasonProgressSnapshotSmall refresh load failed", it) }
                    .getOrNull()
                    ?: SeasonProgressMediumLayoutCache.load(appContext)
                appWidgetIds.forEach { appWidgetId ->
                    updateWidgetRespectingMembership(
                        appWidgetManager,
                        appContext,
                        appWidgetId,
                        item,
                    ) {
                        GridOneWidgetRemoteViews.renderSeasonProgressSnapshotSmall(appContext, layout)
                    }
                }
            } finally {
                // This sits in finally so the next refresh is queued even if drawing throws; both
                // the first delay and the interval are 30 minutes.
                WidgetAlarmScheduler.scheduleRefresh(
                    appContext,
                    SeasonProgressSnapshotSmallWidgetProvider::class.java,
                    ACTION_REFRESH,
                    REFRESH_REQUEST_CODE,
                    REFRESH_INTERVAL_MILLIS,
                    REFRESH_INTERVAL_MILLIS,
                )
                pendingResult.finish()
            }
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        val item = seasonProgressSnapshotSmallWidgetItem()
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, item)) {
            return
        }

        // The cached layout is drawn straight away so the widget shows content while the fresh
        // load runs in the background.
        val fallbackLayout = SeasonProgressMediumLayoutCache.load(context)
        appWidgetIds.forEach { appWidgetId ->
            appWidgetManager.updateAppWidget(
                appWidgetId,
                GridOneWidgetRemoteViews.renderSeasonProgressSnapshotSmall(context, fallbackLayout),
            )
        }

        // The result is finished in invokeOnCompletion, which runs whether the coroutine
        // completes, fails or is cancelled.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            val layout = runCatching { loadSeasonProgressMediumLayout(context) }
                .onFailure { Log.e("GridOneWidget", "SeasonProgressSnapshotSmall load failed", it) }
                .getOrNull()
                ?: fallbackLayout
            appWidgetIds.forEach { appWidgetId ->
                updateWidgetRespectingMembership(
                    appWidgetManager,
                    context,
                    appWidgetId,
                    item,
                ) {
                    GridOneWidgetRemoteViews.renderSeasonProgressSnapshotSmall(context, layout)
                }
            }
        }.invokeOnCompletion { pendingResult?.finish() }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // Runs when the first widget of this type is placed; the first refresh fires one full
        // interval later, not at once.
        WidgetAlarmScheduler.scheduleRefresh(
            context = context.applicationContext,
            providerClass = SeasonProgressSnapshotSmallWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
            initialDelayMillis = REFRESH_INTERVAL_MILLIS,
            intervalMillis = REFRESH_INTERVAL_MILLIS,
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // Runs when the last widget is removed, so the repeating alarm stops.
        WidgetAlarmScheduler.cancelRefresh(
            context = context.applicationContext,
            providerClass = SeasonProgressSnapshotSmallWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    companion object {
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.SEASON_PROGRESS_SNAPSHOT_SMALL_REFRESH"
        /**
         * 1,800,000 ms is 30 minutes.
         */
        private const val REFRESH_INTERVAL_MILLIS = 1_800_000L
        /**
         * The same code is passed to every schedule and cancel call in this class.
         */
        private const val REFRESH_REQUEST_CODE = 4221

        /**
         * Asks the scheduler for an update using this provider's refresh action, for callers
         * outside the widget.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(
                context = context,
                providerClass = SeasonProgressSnapshotSmallWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
            )
        }

        fun hasInstalledWidgets(context: Context): Boolean =
            WidgetAlarmScheduler.hasInstalledWidgets(
                context,
                SeasonProgressSnapshotSmallWidgetProvider::class.java,
            )
    }
}
