/*
 * Keeps a home-screen race countdown widget up to date. Widget lifecycle callbacks and a custom
 * refresh broadcast all lead to updateCountdownInternal, which renders small and medium layouts
 * for each widget in a coroutine and pushes them through AppWidgetManager. The ACTION_REFRESH
 * alarm repeats by rescheduling itself: onEnabled starts it, and onDisabled or a refresh with no
 * widgets left cancels it. Each alarm-driven update books the next alarm in its finally block. The
 * theme for each widget is stored in WidgetFavoriteStore and is read again on the main thread just
 * before each push.
 */
package com.daltavan.f1.feature.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.daltavan.f1.R
import com.daltavan.f1.util.GridOnePreferences
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RaceCountdownAppWidgetProvider : AppWidgetProvider() {

    /**
     * handleSystemBroadcast sees every intent before dispatch. Any action other than
     * ACTION_REFRESH then goes to the base class, which routes it to onUpdate, onEnabled,
     * onDeleted and the other callbacks below.
     */
    override fun onReceive(context: Context, intent: Intent) {
        WidgetAlarmScheduler.handleSystemBroadcast(
            context,
            intent,
            RaceCountdownAppWidgetProvider::class.java,
            ACTION_REFRESH,
        )
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }
        val appContext = context.applicationContext
        val manager = AppWidgetManager.getInstance(appContext)
        val ids = manager.getAppWidgetIds(
            ComponentName(appContext, RaceCountdownAppWidgetProvider::class.java),
        )
        // When the alarm fires but no widget of this provider is left, the alarm is cancelled
        // instead of rendered, which ends the alarm chain.
        if (ids.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(
                appContext,
                RaceCountdownAppWidgetProvider::class.java,
                ACTION_REFRESH,
                REFRESH_REQUEST_CODE,
            )
            return
        }
        // isAlarmRefresh = true is what makes the finally block schedule the next alarm.
        updateCountdownInternal(appContext, manager, ids, isAlarmRefresh = true)
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        val appContext = context.applicationContext
        // Updates requested by the system pass false, so they render without booking another
        // alarm.
        updateCountdownInternal(appContext, appWidgetManager, appWidgetIds, isAlarmRefresh = false)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        val appContext = context.applicationContext
        // Only the resized widget is re-rendered, so its new options decide which layout size it
        // shows.
        updateCountdownInternal(appContext, appWidgetManager, ids = intArrayOf(appWidgetId), isAlarmRefresh = false)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val store = WidgetFavoriteStore(context)
        // Each removed id has its stored configuration cleared.
        appWidgetIds.forEach(store::clearWidgetConfig)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // onEnabled runs when the first instance of this widget is added, so the alarm chain
        // starts here.
        WidgetAlarmScheduler.scheduleRefresh(
            context.applicationContext,
            RaceCountdownAppWidgetProvider::class.java,
            ACTION_REFRESH,
            REFRESH_REQUEST_CODE,
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler.cancelRefresh(
            context.applicationContext,
            RaceCountdownAppWidgetProvider::class.java,
            ACTION_REFRESH,
            REFRESH_REQUEST_CODE,
        )
    }

    /**
     * Renders every given widget id on widgetUpdateScope. pendingResult is finished in
     * invokeOnCompletion, so the broadcast stays alive until the coroutine completes, whether it
     * succeeds, fails or is cancelled.
     */
    private fun updateCountdownInternal(
        appContext: Context,
        manager: AppWidgetManager,
        ids: IntArray,
        isAlarmRefresh: Boolean,
    ) {
        val store = WidgetFavoriteStore(appContext)
        // goAsync keeps the broadcast alive until the coroutine ends.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                // Only the ids returned here are rendered. When none come back, nothing is drawn,
                // but the finally block still reschedules an alarm refresh.
                val visibleIds = manager.updateThemeGates(
                    appContext,
                    ids,
                    false,
                    { id -> store.loadCountdownTheme(id).requiresMembership },
                )
                if (visibleIds.isEmpty()) return@launch
                // If resolving fresh content throws or yields null, the cached content from
                // RaceWidgetContentCache is used instead.
                val content = runCatching {
                    val resolver = RaceWidgetContentResolver(appContext)
                    resolver.resolve()
                }.getOrNull() ?: RaceWidgetContentCache.load(appContext)
                // One timestamp is shared by every widget in this pass, so they all show the same
                // countdown.
                val renderNow = Instant.now()
                visibleIds.forEach { id ->
                    val theme = store.loadCountdownTheme(id)
                    val configIntent = widgetConfigPendingIntent(appContext, id)
                    when (theme) {
                        RaceCountdownWidgetTheme.CLASSIC -> {
                            // The classic theme uses the countdown layouts. Both sizes get the
                            // same click intent, which opens this widget's configuration.
                            val smallItem = raceCountdownSmallWidgetItem()
                            val small = GridOneWidgetRemoteViews.renderRaceCountdownSmall(
                                appContext,
                                smallItem,
                                content,
                                renderNow,
                            ).apply {
                                setOnClickPendingIntent(R.id.widget_small_countdown_root, configIntent)
                            }
                            val medium = GridOneWidgetRemoteViews.renderRaceCountdownMedium(
                                appContext,
                                content,
                                renderNow,
                            ).apply {
                                setOnClickPendingIntent(R.id.widget_medium_countdown_root, configIntent)
                            }
                            // Both sizes are combined using the widget's current options. The
                            // result is a single views object for the push.
                            val views = responsiveWidgetViews(manager.getAppWidgetOptions(id), small, medium)
                            // Rendering happens off the main thread, so the state is checked again
                            // here before pushing. The push is skipped if the widget has been
                            // removed, if its stored theme has changed since rendering began, or
                            // if membership status now gates the theme. In each case the previous
                            // views stay on screen.
                            withContext(Dispatchers.Main.immediate) {
                                if (manager.getAppWidgetInfo(id) == null) return@withContext
                                val currentTheme = store.loadCountdownTheme(id)
                                if (currentTheme != theme) return@withContext
                                if (shouldGateWidgetTheme(theme.requiresMembership, GridOnePreferences.hasActiveMemberAccess(appContext))) return@withContext
                                manager.safeUpdateAppWidget(id, views)
                            }
                        }
                        RaceCountdownWidgetTheme.GRADIENT -> {
                            // The gradient theme uses the hero layouts. Unlike the classic branch,
                            // its medium render also takes a widget item.
                            val smallItem = raceHeroSmallWidgetItem()
                            val small = GridOneWidgetRemoteViews.renderRaceHeroSmall(
                                appContext,
                                smallItem,
                                content,
                                renderNow,
                            ).apply {
                                setOnClickPendingIntent(R.id.widget_small_hero_root, configIntent)
                            }
                            val medium = GridOneWidgetRemoteViews.renderRaceHeroMedium(
                                appContext,
                                raceHeroMediumWidgetItem(),
                                content,
                                renderNow,
                            ).apply {
                                setOnClickPendingIntent(R.id.widget_medium_hero_root, configIntent)
                            }
                            val views = responsiveWidgetViews(manager.getAppWidgetOptions(id), small, medium)
                            // These are the same three checks as in the classic branch, made
                            // before the push.
                            withContext(Dispatchers.Main.immediate) {
                                if (manager.getAppWidgetInfo(id) == null) return@withContext
                                val currentTheme = store.loadCountdownTheme(id)
                                if (currentTheme != theme) return@withContext
                                if (shouldGateWidgetTheme(theme.requiresMembership, GridOnePreferences.hasActiveMemberAccess(appContext))) return@withContext
                                manager.safeUpdateAppWidget(id, views)
                            }
                        }
                    }
                }
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so it ends the coroutine instead of being logged as a
                // failure.
                throw cause
            } catch (error: Throwable) {
                // Any other error is logged and swallowed. The finally block still runs, so the
                // alarm chain continues.
                Log.e("GridOneConsolidatedWidget", "Failed to update race countdown widgets", error)
            } finally {
                // Only alarm-driven updates book the next alarm. This keeps one alarm chain going
                // rather than adding one for every system update.
                if (isAlarmRefresh) {
                    WidgetAlarmScheduler.scheduleRefresh(
                        appContext,
                        RaceCountdownAppWidgetProvider::class.java,
                        ACTION_REFRESH,
                        REFRESH_REQUEST_CODE,
                    )
                }
            }
        }.invokeOnCompletion { pendingResult?.finish() }
    }

    public companion object {
        /**
         * This request code identifies the alarm's PendingIntent. Scheduling and cancelling must
         * use the same code, or a cancel would not match the scheduled alarm.
         */
        private const val REFRESH_REQUEST_CODE = 4505

        /**
         * onReceive compares against this action to tell refresh alarms apart from system
         * broadcasts.
         */
        const val ACTION_REFRESH: String = "com.daltavan.f1.feature.widgets.CONSOLIDATED_COUNTDOWN_REFRESH"

        /**
         * Lets other code ask for a refresh. The request goes through WidgetAlarmScheduler with
         * this provider's class and action.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(
                context,
                RaceCountdownAppWidgetProvider::class.java,
                ACTION_REFRESH,
            )
        }
    }
}
