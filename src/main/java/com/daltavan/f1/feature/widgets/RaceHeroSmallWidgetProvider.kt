/*
 * Keeps a small home-screen widget of race content up to date. The system's update path first
 * draws cached content right away, then resolves fresh content in a coroutine kept alive by
 * goAsync. A custom refresh broadcast, driven by a repeating alarm, redraws every installed
 * instance and reschedules the next alarm. Enabling the widget schedules that alarm, and disabling
 * it, or finding no instances, cancels it. Whenever updateLockedWidgetsIfNeeded returns true,
 * either path stops there without rendering content.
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

class RaceHeroSmallWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // A true result means these ids are already handled, so neither the cached nor the
        // refreshed render runs.
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, raceHeroSmallWidgetItem())) return
        // load can yield null (the refresh path checks for it), and that value is passed to the
        // renderer unchanged here.
        val content = RaceWidgetContentCache.load(context)
        appWidgetIds.forEach { appWidgetId ->
            appWidgetManager.updateAppWidget(
                appWidgetId,
                GridOneWidgetRemoteViews.renderRaceHeroSmall(context, raceHeroSmallWidgetItem(), content),
            )
        }
        // Render cached content first, then refresh with freshly resolved content.
        val pendingResult = goAsync()
        // invokeOnCompletion runs on success, failure or cancellation, so the pending broadcast is
        // always finished once the coroutine ends.
        widgetUpdateScope.launch {
            // Any throwable from resolve, or a null result, falls back to the cached content drawn
            // above, without logging, unlike the refresh path.
            val refreshed = runCatching {
                RaceWidgetContentResolver(context).resolve()
            }.getOrNull() ?: content
            val item = raceHeroSmallWidgetItem()
            appWidgetIds.forEach { appWidgetId ->
                updateWidgetRespectingMembership(
                    appWidgetManager,
                    context,
                    appWidgetId,
                    item,
                ) {
                    GridOneWidgetRemoteViews.renderRaceHeroSmall(context, item, refreshed)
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
        // A resize or options change reruns the full two-phase render for just this one id.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val appContext = context.applicationContext
        WidgetAlarmScheduler.scheduleRefresh(
            context = appContext,
            providerClass = RaceHeroSmallWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Every broadcast reaches the scheduler first, before the action is checked, including the
        // ones handed to super below.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context = context,
            intent = intent,
            providerClass = RaceHeroSmallWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
        )
        if (intent.action != ACTION_REFRESH) {
            // Other actions go to the base provider, which dispatches to onUpdate, onEnabled,
            // onDisabled and onAppWidgetOptionsChanged.
            super.onReceive(context, intent)
            return
        }

        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val widgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(appContext, RaceHeroSmallWidgetProvider::class.java),
        )
        Log.d("GridOneWidget", "RaceHeroSmall refresh action ids=${widgetIds.joinToString()}")
        // With no instances left, the alarm is cancelled and the method returns before the finally
        // block that would reschedule it.
        if (widgetIds.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(
                context = appContext,
                providerClass = RaceHeroSmallWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
                requestCode = REFRESH_REQUEST_CODE,
            )
            return
        }

        // This returns before the coroutine starts, so the finally block below does not run in
        // this case.
        if (updateLockedWidgetsIfNeeded(appWidgetManager, appContext, widgetIds, raceHeroSmallWidgetItem())) {
            return
        }

        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                // A resolve failure is logged and the cache is used instead. If both give null,
                // nothing is redrawn, but the alarm is still rescheduled.
                val content = runCatching {
                    RaceWidgetContentResolver(appContext).resolve()
                }.onFailure { error ->
                    Log.e("GridOneWidget", "RaceHeroSmall refresh resolve failed", error)
                }.getOrNull() ?: RaceWidgetContentCache.load(appContext)
                if (content != null) {
                    val item = raceHeroSmallWidgetItem()
                    widgetIds.forEach { appWidgetId ->
                        runCatching {
                            updateWidgetRespectingMembership(
                                appWidgetManager,
                                appContext,
                                appWidgetId,
                                item,
                            ) {
                                GridOneWidgetRemoteViews.renderRaceHeroSmall(appContext, item, content)
                            }
                        }.onFailure { error ->
                            Log.e("GridOneWidget", "RaceHeroSmall refresh update failed id=$appWidgetId", error)
                        }
                    }
                }
            } finally {
                // Always schedule the next refresh and release the async broadcast.
                WidgetAlarmScheduler.scheduleRefresh(
                    context = appContext,
                    providerClass = RaceHeroSmallWidgetProvider::class.java,
                    refreshAction = ACTION_REFRESH,
                    requestCode = REFRESH_REQUEST_CODE,
                )
                // This sits in finally, so the async result is released even when resolving or
                // rendering throws.
                pendingResult.finish()
            }
        }
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        val appContext = context.applicationContext
        WidgetAlarmScheduler.cancelRefresh(
            context = appContext,
            providerClass = RaceHeroSmallWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    companion object {
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.RACE_HERO_SMALL_REFRESH"
        /**
         * The same code is passed to every scheduleRefresh and cancelRefresh call in this class.
         */
        private const val REFRESH_REQUEST_CODE = 4205

        fun requestUpdate(context: Context) {
            // Unlike schedule and cancel, this call passes only the provider class and action,
            // with no request code.
            WidgetAlarmScheduler.requestUpdate(
                context = context,
                providerClass = RaceHeroSmallWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
            )
        }

        fun hasInstalledWidgets(context: Context): Boolean {
            // The check is keyed only on the provider class, so it covers every instance of this
            // widget.
            return WidgetAlarmScheduler.hasInstalledWidgets(context, RaceHeroSmallWidgetProvider::class.java)
        }
    }
}
