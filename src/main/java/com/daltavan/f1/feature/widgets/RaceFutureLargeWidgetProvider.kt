/*
 * Keeps a large home-screen widget filled with race content, this year's race schedule and
 * favourite-driver standings. onUpdate first draws every widget from cached content and standings.
 * It then uses goAsync to fetch fresh data in widgetUpdateScope, writes fresh standings back to
 * WidgetStandingsCache, and redraws. onReceive handles a private refresh action the same way and
 * re-arms its alarm through WidgetAlarmScheduler afterwards, while onEnabled and onDisabled start
 * and cancel that alarm. Both paths stop early when updateLockedWidgetsIfNeeded returns true.
 */
package com.daltavan.f1.feature.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.daltavan.f1.data.repository.ScheduleRepository
import com.daltavan.f1.util.GridOneLocale
import java.time.Year
import kotlinx.coroutines.launch

class RaceFutureLargeWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        Log.d(
            "GridOneWidget",
            "RaceFutureLarge onUpdate ids=${appWidgetIds.joinToString()}",
        )
        // A true result ends the call here, so neither the cached render nor the background fetch
        // runs for any of these ids.
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, raceFutureLargeWidgetItem())) return

        val cached = RaceWidgetContentCache.load(context)
        val cachedDriver = WidgetStandingsCache.loadDriverStanding(context)
        val cachedDrivers = WidgetStandingsCache.loadDriversList(context)

        // This synchronous pass from cache gives the widget content before any network work; races
        // is not passed, so the renderer's own default for it applies.
        appWidgetIds.forEach { appWidgetId ->
            appWidgetManager.updateAppWidget(
                appWidgetId,
                GridOneWidgetRemoteViews.renderRaceFutureLarge(
                    context = context,
                    contentState = cached,
                    driverStanding = cachedDriver,
                    drivers = cachedDrivers,
                ),
            )
        }

        // goAsync keeps the broadcast alive after onUpdate returns; invokeOnCompletion finishes it
        // whether the coroutine completes, fails or is cancelled.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            // Either an exception or a null result from resolve falls back to the content already
            // drawn from cache.
            val content = runCatching {
                RaceWidgetContentResolver(context).resolve()
            }.getOrNull() ?: cached

            val languageTag = GridOneLocale.currentBackendLocaleKey(context)
            // The season is the current calendar year from the system clock, so a refresh on 31
            // December still loads that year's schedule.
            val season = Year.now().value
            val races = runCatching {
                ScheduleRepository(context, true).loadRaceSchedule(season, languageTag)
            }.getOrElse { emptyList() }

            val standingsResult = runCatching { loadFavoriteDriverWithStandings(context) }.getOrNull()
            // Each part is saved only when non-null, so a result missing one part leaves that
            // part's cached copy untouched.
            standingsResult?.driver?.let { WidgetStandingsCache.saveDriverStanding(context, it) }
            standingsResult?.standings?.let { WidgetStandingsCache.saveDriversList(context, it) }
            val standing = standingsResult?.driver ?: cachedDriver
            val drivers = standingsResult?.standings ?: cachedDrivers

            val widgetItem = raceFutureLargeWidgetItem()
            // Views are built inside a lambda, so updateWidgetRespectingMembership builds them
            // only for widgets it chooses to update.
            appWidgetIds.forEach { appWidgetId ->
                updateWidgetRespectingMembership(
                    appWidgetManager = appWidgetManager,
                    context = context,
                    appWidgetId = appWidgetId,
                    item = widgetItem,
                    buildViews = {
                        GridOneWidgetRemoteViews.renderRaceFutureLarge(
                            context = context,
                            contentState = content,
                            races = races,
                            driverStanding = standing,
                            drivers = drivers,
                        )
                    },
                )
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
        // A resize or other options change reruns the full onUpdate, including the background
        // fetch, for just this widget.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Every broadcast goes to the scheduler first; non-refresh actions then reach the
        // superclass, which dispatches them to onUpdate, onEnabled and the rest.
        WidgetAlarmScheduler.handleSystemBroadcast(context, intent, RaceFutureLargeWidgetProvider::class.java, ACTION_REFRESH)
        if (intent.action != ACTION_REFRESH) { super.onReceive(context, intent); return }

        val appContext = context.applicationContext
        val mgr = AppWidgetManager.getInstance(appContext)
        val ids = mgr.getAppWidgetIds(ComponentName(appContext, RaceFutureLargeWidgetProvider::class.java))
        Log.d(
            "GridOneWidget",
            "RaceFutureLarge refresh action ids=${ids.joinToString()}",
        )
        // With no widgets placed, the alarm is cancelled and this return skips the finally block,
        // so no new refresh is scheduled.
        if (ids.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(
                appContext,
                RaceFutureLargeWidgetProvider::class.java,
                ACTION_REFRESH,
                REFRESH_REQUEST_CODE,
            )
            return
        }
        if (updateLockedWidgetsIfNeeded(mgr, appContext, ids, raceFutureLargeWidgetItem())) return

        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            // The finally block re-arms the alarm and finishes the broadcast even if content,
            // schedule or standings handling throws.
            try {
                val content = runCatching { RaceWidgetContentResolver(appContext).resolve() }.getOrNull()
                    ?: RaceWidgetContentCache.load(appContext)

                val languageTag = GridOneLocale.currentBackendLocaleKey(appContext)
                val season = Year.now().value
                val races = runCatching {
                    ScheduleRepository(appContext, true).loadRaceSchedule(season, languageTag)
                }.getOrElse { emptyList() }

                val standingsResult = runCatching { loadFavoriteDriverWithStandings(appContext) }.getOrNull()
                standingsResult?.driver?.let { WidgetStandingsCache.saveDriverStanding(appContext, it) }
                standingsResult?.standings?.let { WidgetStandingsCache.saveDriversList(appContext, it) }
                // Reading back after the saves yields the newest stored values, used below only
                // where the fresh result lacks that part.
                val standing = WidgetStandingsCache.loadDriverStanding(appContext)
                val drivers = WidgetStandingsCache.loadDriversList(appContext)

                val widgetItem = raceFutureLargeWidgetItem()
                ids.forEach { id ->
                    runCatching {
                        updateWidgetRespectingMembership(mgr, appContext, id, widgetItem) {
                            GridOneWidgetRemoteViews.renderRaceFutureLarge(
                                context = appContext,
                                contentState = content,
                                races = races,
                                driverStanding = standingsResult?.driver ?: standing,
                                drivers = standingsResult?.standings ?: drivers,
                            )
                        }
                    }.onFailure {
                        Log.e("GridOneWidget", "RaceFutureLarge update failed id=$id", it)
                    }
                }
            } finally {
                // Scheduling again after every refresh chains the alarms, so refreshes continue
                // only while this receiver keeps running.
                WidgetAlarmScheduler.scheduleRefresh(
                    appContext,
                    RaceFutureLargeWidgetProvider::class.java,
                    ACTION_REFRESH,
                    REFRESH_REQUEST_CODE,
                )
                pendingResult.finish()
            }
        }
    }

    /**
     * Called when the first instance of this widget is placed, so the periodic refresh starts
     * then.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetAlarmScheduler.scheduleRefresh(
            context.applicationContext,
            RaceFutureLargeWidgetProvider::class.java,
            ACTION_REFRESH,
            REFRESH_REQUEST_CODE,
        )
    }

    /**
     * Called when the last instance is removed; cancelling with the same action and request code
     * targets the alarm scheduled in onEnabled.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler.cancelRefresh(
            context.applicationContext,
            RaceFutureLargeWidgetProvider::class.java,
            ACTION_REFRESH,
            REFRESH_REQUEST_CODE,
        )
    }

    companion object {
        /**
         * onReceive compares against this exact string, and scheduling and cancelling use it too,
         * so all of them must share it.
         */
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.RACE_FUTURE_LARGE_REFRESH"
        /**
         * Schedule and cancel both pass this code, so they address the same alarm.
         */
        private const val REFRESH_REQUEST_CODE = 4217

        /**
         * Lets other code trigger a refresh of these widgets through the scheduler with this
         * provider's refresh action.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(context, RaceFutureLargeWidgetProvider::class.java, ACTION_REFRESH)
        }

        fun hasInstalledWidgets(context: Context): Boolean =
            WidgetAlarmScheduler.hasInstalledWidgets(context, RaceFutureLargeWidgetProvider::class.java)
    }
}
