/*
 * Keeps the medium race scenery widget painted and on a recurring refresh alarm, which starts when
 * the first instance is enabled and stops when the last is disabled or a tick finds none left.
 * onUpdate and the refresh action both stop early when updateLockedWidgetsIfNeeded returns true.
 * onUpdate paints cached content at once, then repaints with resolved content. The refresh tick
 * renders only resolved content and re-arms the alarm afterwards.
 */
package com.daltavan.f1.feature.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import kotlinx.coroutines.launch

/**
 * Medium race scenery widget.
 *
 * Uses [RaceWidgetContentCache] for instant first paint and refreshes through
 * [RaceWidgetContentResolver] on each update or alarm tick.
 */
class RaceSceneryMediumWidgetProvider : AppWidgetProvider() {

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // onDisabled and the empty-ids branch in onReceive cancel with this same class, action and
        // request code.
        WidgetAlarmScheduler.scheduleRefresh(
            context = context.applicationContext,
            providerClass = RaceSceneryMediumWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler.cancelRefresh(
            context = context.applicationContext,
            providerClass = RaceSceneryMediumWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
            requestCode = REFRESH_REQUEST_CODE,
        )
    }

    override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        ids: IntArray,
    ) {
        // A true result means the widgets were already handled here, so neither cached nor fresh
        // content is drawn.
        if (updateLockedWidgetsIfNeeded(manager, context, ids, raceSceneryMediumWidgetItem())) {
            return
        }

        // Read once and reused both for the immediate paint and as the fallback if resolving
        // fails.
        val cached = RaceWidgetContentCache.load(context)
        for (id in ids) {
            updateWidgetRespectingMembership(manager, context, id, raceSceneryMediumWidgetItem()) {
                GridOneWidgetRemoteViews.renderRaceSceneryMedium(
                    context = context,
                    content = cached,
                )
            }
        }

        // goAsync lets the broadcast outlive this method; finish runs when the job completes,
        // fails or is cancelled.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            // An exception from resolve, or a null result, falls back to cached, so the second
            // pass repaints the same content.
            val freshContent = runCatching {
                RaceWidgetContentResolver(context).resolve()
            }.getOrNull() ?: cached
            for (id in ids) {
                updateWidgetRespectingMembership(manager, context, id, raceSceneryMediumWidgetItem()) {
                    GridOneWidgetRemoteViews.renderRaceSceneryMedium(
                        context = context,
                        content = freshContent,
                    )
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
        // A resize or option change sends just this one id through the full onUpdate path, cached
        // paint then fresh.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // These actions become an update request and never reach handleSystemBroadcast or
        // super.onReceive.
        if (intent.action in WidgetAlarmScheduler.SYSTEM_REFRESH_ACTIONS) {
            requestUpdate(context)
            return
        }

        WidgetAlarmScheduler.handleSystemBroadcast(
            context = context,
            intent = intent,
            providerClass = RaceSceneryMediumWidgetProvider::class.java,
            refreshAction = ACTION_REFRESH,
        ). also {
            // Only ACTION_REFRESH continues; any other action goes to the base class, which
            // dispatches the standard widget callbacks.
            if (intent.action != ACTION_REFRESH) {
                super.onReceive(context, intent)
                return
            }
        }

        val appContext = context.applicationContext
        val manager = AppWidgetManager.getInstance(appContext)
        val provider = ComponentName(appContext, RaceSceneryMediumWidgetProvider::class.java)
        val ids = manager.getAppWidgetIds(provider)
        // With no placed widgets the alarm is cancelled instead of re-armed, which ends the
        // refresh chain.
        if (ids.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(
                context = appContext,
                providerClass = RaceSceneryMediumWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
                requestCode = REFRESH_REQUEST_CODE,
            )
            return
        }

        if (updateLockedWidgetsIfNeeded(manager, appContext, ids, raceSceneryMediumWidgetItem())) {
            return
        }

        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                // Unlike onUpdate, the cache is read only when resolving fails or yields null.
                val freshContent = runCatching {
                    RaceWidgetContentResolver(appContext).resolve()
                }.getOrNull() ?: RaceWidgetContentCache.load(appContext)

                for (id in ids) {
                    updateWidgetRespectingMembership(manager, appContext, id, raceSceneryMediumWidgetItem()) {
                        GridOneWidgetRemoteViews.renderRaceSceneryMedium(
                            context = appContext,
                            content = freshContent,
                        )
                    }
                }
            } finally {
                // In finally so the next tick is armed even if rendering throws; finish follows so
                // the broadcast lives until the alarm is set.
                WidgetAlarmScheduler.scheduleRefresh(
                    context = appContext,
                    providerClass = RaceSceneryMediumWidgetProvider::class.java,
                    refreshAction = ACTION_REFRESH,
                    requestCode = REFRESH_REQUEST_CODE,
                )
                pendingResult.finish()
            }
        }
    }

    companion object {
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.RACE_SCENERY_MEDIUM_REFRESH"
        private const val REFRESH_REQUEST_CODE = 4221

        /**
         * Used by onReceive for system refresh actions, passing this provider's class and refresh
         * action.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(
                context = context,
                providerClass = RaceSceneryMediumWidgetProvider::class.java,
                refreshAction = ACTION_REFRESH,
            )
        }

        fun hasInstalledWidgets(context: Context): Boolean =
            WidgetAlarmScheduler.hasInstalledWidgets(
                context = context,
                providerClass = RaceSceneryMediumWidgetProvider::class.java,
            )
    }
}
