/*
 * Keeps a small race countdown widget current. Each update first draws cached race content, then
 * resolves fresh content on a background coroutine and draws it again, using the cache when
 * resolution fails. A private refresh broadcast, sent by an alarm or by requestUpdate, re-resolves
 * content for every installed instance and schedules the next alarm in a finally block, so the
 * chain continues after errors. Boot, package replacement and clock or time zone changes all go
 * through that same refresh broadcast. The alarm is scheduled when the widget is enabled and
 * cancelled when it is disabled or when a refresh finds no installed instances.
 */
package com.daltavan.f1.feature.widgets

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import java.time.Instant
import kotlin.math.max
import kotlinx.coroutines.launch

class RaceCountdownSmallWidgetProvider : AppWidgetProvider() {
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize or options change re-runs the full update path for just this instance, so it is
        // drawn again with its new options.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // System actions are not handled here; they are turned into the private refresh broadcast,
        // so they share one code path.
        if (intent.action in SYSTEM_REFRESH_ACTIONS) {
            requestUpdate(context)
            return
        }
        // Any other action goes to the default AppWidgetProvider dispatch, which routes update,
        // enabled, disabled and options broadcasts to the overrides in this class.
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }
        val appContext = context.applicationContext
        val manager = AppWidgetManager.getInstance(appContext)
        val appWidgetIds = manager.getAppWidgetIds(
            ComponentName(appContext, RaceCountdownSmallWidgetProvider::class.java),
        )
        Log.d("GridOneWidget", "RaceCountdownSmall refresh action ids=${appWidgetIds.joinToString()}")
        // With no instances there is nothing to draw, so the alarm is cancelled to stop further
        // wakeups.
        if (appWidgetIds.isEmpty()) {
            cancelRefresh(appContext)
            return
        }
        // When this helper reports the ids as handled, the refresh returns here, before goAsync
        // and without rescheduling.
        if (updateLockedWidgetsIfNeeded(manager, appContext, appWidgetIds, raceCountdownSmallWidgetItem())) return
        // goAsync keeps the broadcast alive after onReceive returns, until finish is called in the
        // finally block below.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                val now = Instant.now()
                // A resolve failure is logged and falls back to the last cached content; if both
                // are null, no instance is redrawn.
                val content = runCatching { RaceWidgetContentResolver(appContext).resolve(now) }
                    .onFailure { error -> Log.e("GridOneWidget", "RaceCountdownSmall refresh resolve failed", error) }
                    .getOrNull()
                    ?: RaceWidgetContentCache.load(appContext)
                if (content == null) {
                    Log.d("GridOneWidget", "RaceCountdownSmall refresh skipped because content=null")
                } else {
                    val item = raceCountdownSmallWidgetItem()
                    // Each id is wrapped in its own runCatching, so one failing instance does not
                    // stop the rest from updating.
                    appWidgetIds.forEach { appWidgetId ->
                        runCatching {
                            updateWidgetRespectingMembership(
                                appWidgetManager = manager,
                                context = appContext,
                                appWidgetId = appWidgetId,
                                item = item,
                            ) {
                                GridOneWidgetRemoteViews.renderRaceCountdownSmall(
                                    context = appContext,
                                    item = item,
                                    content = content,
                                    now = now,
                                )
                            }
                        }.onFailure { error ->
                            Log.e("GridOneWidget", "RaceCountdownSmall refresh data failed id=$appWidgetId", error)
                        }
                    }
                }
            } finally {
                // Rescheduling in finally keeps the alarm chain going whether content resolved,
                // came back null or threw.
                scheduleRefresh(appContext)
                pendingResult.finish()
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d("GridOneWidget", "RaceCountdownSmall onUpdate ids=${appWidgetIds.joinToString()}")
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, raceCountdownSmallWidgetItem())) return
        // Cached content is drawn synchronously so the widget shows something at once; this render
        // call passes no time value.
        val cached = RaceWidgetContentCache.load(context)
        appWidgetIds.forEach { appWidgetId ->
            val item = raceCountdownSmallWidgetItem()
            appWidgetManager.updateAppWidget(
                appWidgetId,
                GridOneWidgetRemoteViews.renderRaceCountdownSmall(context, item, cached),
            )
        }
        // The alarm is scheduled before the async work starts and again after it ends.
        scheduleRefresh(context.applicationContext)
        val pendingResult = goAsync()
        // invokeOnCompletion releases the pending result whether the coroutine ends normally or
        // with an exception.
        widgetUpdateScope.launch {
            val now = Instant.now()
            val content = runCatching { RaceWidgetContentResolver(context).resolve(now) }
                .onFailure { error -> Log.e("GridOneWidget", "RaceCountdownSmall onUpdate resolve failed", error) }
                .getOrNull()
                ?: cached
            val item = raceCountdownSmallWidgetItem()
            appWidgetIds.forEach { appWidgetId ->
                updateWidgetRespectingMembership(
                    appWidgetManager = appWidgetManager,
                    context = context,
                    appWidgetId = appWidgetId,
                    item = item,
                ) {
                    GridOneWidgetRemoteViews.renderRaceCountdownSmall(context, item, content, now)
                }
            }
            scheduleRefresh(context.applicationContext)
        }.invokeOnCompletion { pendingResult?.finish() }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        scheduleRefresh(context.applicationContext)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        cancelRefresh(context.applicationContext)
    }

    companion object {
        /**
         * The action is sent in an explicit intent aimed at this class, and onReceive matches it
         * to choose the refresh branch.
         */
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.RACE_COUNTDOWN_SMALL_REFRESH"
        /**
         * A fixed request code keeps the PendingIntent identity stable, so cancel matches the
         * alarm that was scheduled.
         */
        private const val REFRESH_REQUEST_CODE = 4102
        private const val MINUTE_MILLIS = 60_000L
        /**
         * This is the lower bound on any refresh delay, so the widget never refreshes more often
         * than every 15 seconds.
         */
        private const val MIN_REFRESH_INTERVAL_MILLIS = 15_000L
        private val SYSTEM_REFRESH_ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
        )

        /**
         * Any context works here, because the application context is used to send the broadcast.
         */
        fun requestUpdate(context: Context) {
            val appContext = context.applicationContext
            appContext.sendBroadcast(
                Intent(appContext, RaceCountdownSmallWidgetProvider::class.java).apply {
                    action = ACTION_REFRESH
                },
            )
        }

        fun hasInstalledWidgets(context: Context): Boolean {
            val appContext = context.applicationContext
            return AppWidgetManager.getInstance(appContext)
                .getAppWidgetIds(ComponentName(appContext, RaceCountdownSmallWidgetProvider::class.java))
                .isNotEmpty()
        }

        fun canScheduleExactRefresh(context: Context): Boolean {
            // Before Android 12 exact alarms need no special permission, so they are always
            // allowed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
            val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return false
            return alarmManager.canScheduleExactAlarms()
        }

        internal fun scheduleRefresh(context: Context) {
            val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
            val nowMillis = System.currentTimeMillis()
            // For example, with now at 170_000 ms the next boundary plus 750 gives 180_750, but
            // now plus 15_000 gives 185_000, so the delay is 15_000. With now at 121_000 the next
            // boundary gives 180_750 and the delay is 59_750.
            val refreshDelayMillis = (nextMinuteRefreshAt(nowMillis) - nowMillis).coerceAtLeast(MIN_REFRESH_INTERVAL_MILLIS)
            // The wall-clock delay is added to elapsedRealtime because ELAPSED_REALTIME_WAKEUP
            // counts time since boot, so the trigger time does not move when the wall clock
            // changes.
            val triggerAt = SystemClock.elapsedRealtime() + refreshDelayMillis
            val pendingIntent = refreshPendingIntent(context)
            runCatching {
                if (!canScheduleExactRefresh(context)) {
                    // Without exact-alarm permission, fall back to an inexact one-off plus a repeating alarm.
                    alarmManager.setAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerAt,
                        pendingIntent,
                    )
                    // The alarm repeats every MINUTE_MILLIS from triggerAt; each refresh also
                    // calls scheduleRefresh, which registers the same PendingIntent again.
                    alarmManager.setRepeating(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerAt,
                        MINUTE_MILLIS,
                        pendingIntent,
                    )
                } else {
                    // This is a one-shot alarm; the periodic behaviour comes from every refresh
                    // scheduling the next alarm.
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerAt,
                        pendingIntent,
                    )
                }
            }
                .onSuccess {
                    // The exact flag in this log is checked again rather than reusing the earlier
                    // result.
                    Log.d(
                        "GridOneWidget",
                        "RaceCountdownSmall scheduled refresh in ${refreshDelayMillis}ms exact=${canScheduleExactRefresh(context)}",
                    )
                }
                .onFailure { error ->
                    Log.e("GridOneWidget", "RaceCountdownSmall schedule refresh failed", error)
                }
        }

        // Just past the next minute boundary, but never sooner than the minimum interval.
        private fun nextMinuteRefreshAt(nowMillis: Long): Long {
            // Integer division rounds down to the current minute, and adding one gives the next
            // boundary; for example, 170_000 becomes 180_000.
            val nextMinuteMillis = ((nowMillis / MINUTE_MILLIS) + 1L) * MINUTE_MILLIS
            return max(nextMinuteMillis + 750L, nowMillis + MIN_REFRESH_INTERVAL_MILLIS)
        }

        private fun cancelRefresh(context: Context) {
            val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
            // The cancel matches because refreshPendingIntent builds an equal intent, with the
            // same component, action and request code.
            alarmManager.cancel(refreshPendingIntent(context))
            Log.d("GridOneWidget", "RaceCountdownSmall cancelled refresh")
        }

        /**
         * FLAG_UPDATE_CURRENT reuses any existing PendingIntent for this request code, and
         * FLAG_IMMUTABLE meets the mutability flag that Android 12 and later require.
         */
        private fun refreshPendingIntent(context: Context): PendingIntent =
            PendingIntent.getBroadcast(
                context,
                REFRESH_REQUEST_CODE,
                Intent(context, RaceCountdownSmallWidgetProvider::class.java).apply {
                    action = ACTION_REFRESH
                },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
    }
}
