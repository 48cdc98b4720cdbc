/*
 * Keeps the small race-track home-screen widget up to date. Standard widget updates draw cached
 * race content at once, then draw again with freshly resolved content from a background coroutine.
 * A private refresh broadcast is started through WidgetAlarmScheduler when the first instance is
 * enabled. Each refresh re-renders every installed instance, and the finally block schedules the
 * next refresh, so the chain continues until no instances remain. goAsync brackets the background
 * work so the broadcast stays alive until the coroutine finishes.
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

class RaceTrackSmallWidgetProvider : AppWidgetProvider() {

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A size or option change re-renders only this instance, through the same
        // cached-then-fresh path as a normal update.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Every broadcast is first offered to the scheduler before this provider looks at the
        // action.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context = context,
            intent = intent,
            providerClass = RaceTrackSmallWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
        )
        // Only the private refresh action is handled here; any other action goes to the standard
        // provider dispatch, which calls onUpdate, onEnabled and the other callbacks.
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }

        val appContext = context.applicationContext
        val manager = AppWidgetManager.getInstance(appContext)
        // Looks up every installed instance of this provider instead of relying on ids carried by
        // the intent.
        val ids = manager.getAppWidgetIds(
            ComponentName(appContext, RaceTrackSmallWidgetProvider::class.java),
        )
        Log.d("GridOneWidget", "RaceTrackSmall refresh action ids=${ids.joinToString()}")
        // With no instances left, the refresh chain is cancelled and not rescheduled.
        if (ids.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(
                context = appContext,
                providerClass = RaceTrackSmallWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
                requestCode = REFRESH_REQUEST_CODE,
            )
            return
        }

        // The broadcast must be finished exactly once; that happens in the finally block below,
        // after the coroutine's work.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                // A thrown error is logged and, like a null result, falls back to cached content;
                // if the cache is also empty, nothing is redrawn, but the next refresh is still
                // scheduled.
                val resolved = runCatching {
                    RaceWidgetContentResolver(appContext).resolve()
                }.onFailure { error ->
                    Log.e("GridOneWidget", "RaceTrackSmall refresh resolve failed", error)
                }.getOrNull() ?: RaceWidgetContentCache.load(appContext)

                resolved?.let { content ->
                    ids.forEach { appWidgetId ->
                        runCatching {
                            manager.updateAppWidget(
                                appWidgetId,
                                GridOneWidgetRemoteViews.renderRaceTrackSmall(
                                    context = appContext,
                                    item = raceTrackSmallWidgetItem(),
                                    content = content,
                                ),
                            )
                        }.onFailure { error ->
                            Log.e("GridOneWidget", "RaceTrackSmall refresh update failed id=$appWidgetId", error)
                        }
                    }
                }
            } finally {
                // Runs even when resolving or updating failed, so one bad refresh cannot break the
                // schedule.
                WidgetAlarmScheduler.scheduleRefresh(
                    context = appContext,
                    providerClass = RaceTrackSmallWidgetProvider::class.java,
                    refreshAction = ACTION_REFRESH,
                    requestCode = REFRESH_REQUEST_CODE,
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
        // The cached content is drawn synchronously first, so the widget shows something before
        // the network-free or slow resolve finishes.
        val cachedContent = RaceWidgetContentCache.load(context)
        appWidgetIds.forEach { appWidgetId ->
            appWidgetManager.updateAppWidget(
                appWidgetId,
                GridOneWidgetRemoteViews.renderRaceTrackSmall(
                    context = context,
                    item = raceTrackSmallWidgetItem(),
                    content = cachedContent,
                ),
            )
        }

        val pendingResult = goAsync()
        // Resolve errors are dropped silently here and the cached content is reused; the pending
        // result finishes when the coroutine completes, whether it succeeds or fails.
        widgetUpdateScope.launch {
            val content = runCatching {
                RaceWidgetContentResolver(context).resolve()
            }.getOrNull() ?: cachedContent
            appWidgetIds.forEach { appWidgetId ->
                appWidgetManager.updateAppWidget(
                    appWidgetId,
                    GridOneWidgetRemoteViews.renderRaceTrackSmall(
                        context = context,
                        item = raceTrackSmallWidgetItem(),
                        content = content,
                    ),
                )
            }
        }.invokeOnCompletion { pendingResult?.finish() }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // Adding the first instance starts the repeating refresh.
        WidgetAlarmScheduler.scheduleRefresh(
            context = context.applicationContext,
            providerClass = RaceTrackSmallWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // Removing the last instance stops it, using the same action and request code as
        // scheduleRefresh so the two calls refer to the same refresh.
        WidgetAlarmScheduler.cancelRefresh(
            context = context.applicationContext,
            providerClass = RaceTrackSmallWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    companion object {
        /**
         * The same action string is used when scheduling and when checking intents in onReceive;
         * if the two differ, refreshes would fall through to the standard dispatch.
         */
        private const val ACTION_REFRESH =
            "com.daltavan.f1.feature.widgets.RACE_TRACK_SMALL_REFRESH"
        private const val REFRESH_REQUEST_CODE = 4204

        /**
         * Lets other code ask for a refresh of this provider by passing the scheduler the same
         * refresh action.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(
                context = context,
                providerClass = RaceTrackSmallWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
            )
        }

        fun hasInstalledWidgets(context: Context): Boolean {
            return WidgetAlarmScheduler.hasInstalledWidgets(
                context = context,
                providerClass = RaceTrackSmallWidgetProvider::class.java,
            )
        }
    }
}
