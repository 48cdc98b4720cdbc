/*
 * Draws a large race countdown widget and keeps it current with an alarm that fires roughly once a
 * minute. onUpdate paints cached content right away, then resolves fresh content on a coroutine
 * under goAsync and repaints each id. The refresh broadcast, sent by the alarm or by
 * requestUpdate, resolves content the same way and reschedules in a finally block, so each exact
 * alarm sets up the next one. Boot, package-replace and clock-change broadcasts also reschedule,
 * and the alarm is cancelled once no widgets remain. When updateLockedWidgetsIfNeeded returns
 * true, both update paths stop early.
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
import kotlinx.coroutines.launch

class RaceCountdownLargeWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        Log.d(TAG, "RaceCountdownLarge onUpdate ids=${appWidgetIds.joinToString()}")
        // A true result means the ids were already handled, so nothing is rendered, resolved or
        // scheduled here.
        if (updateLockedWidgetsIfNeeded(appWidgetManager, context, appWidgetIds, raceCountdownLargeWidgetItem())) {
            return
        }
        val cachedContent = RaceWidgetContentCache.load(context)
        // Painting the cache first shows something at once, before the slower resolve;
        // cachedContent may be null and is passed to the renderer as is.
        appWidgetIds.forEach { appWidgetId ->
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            appWidgetManager.updateAppWidget(
                appWidgetId,
                GridOneWidgetRemoteViews.renderRaceCountdownLarge(context, cachedContent, options = options),
            )
        }
        // Scheduling before the async work means an alarm exists even if the coroutine never
        // reaches its own scheduleRefresh.
        scheduleRefresh(context.applicationContext)

        // goAsync keeps the broadcast alive after onUpdate returns, and invokeOnCompletion
        // finishes it whether the coroutine completes, fails or is cancelled.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            val updatedAt = Instant.now()
            // A resolve exception is logged and replaced by the cache read above instead of
            // propagating out of the coroutine.
            val content = runCatching { RaceWidgetContentResolver(context).resolve(updatedAt) }
                .onFailure { Log.e(TAG, "RaceCountdownLarge onUpdate resolve failed", it) }
                .getOrNull()
                ?: cachedContent
            val item = raceCountdownLargeWidgetItem()
            appWidgetIds.forEach { appWidgetId ->
                updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, item) {
                    GridOneWidgetRemoteViews.renderRaceCountdownLarge(
                        context,
                        content,
                        updatedAt,
                        appWidgetManager.getAppWidgetOptions(appWidgetId),
                    )
                }
            }
            scheduleRefresh(context.applicationContext)
        }.invokeOnCompletion { pendingResult?.finish() }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize reruns the full onUpdate path for just that one id.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // These system broadcasts only reschedule and then fall through to super.onReceive, so
        // standard widget callbacks still run for them.
        if (intent.action in SYSTEM_REFRESH_ACTIONS) {
            scheduleRefresh(context.applicationContext)
        }

        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }

        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(appContext, RaceCountdownLargeWidgetProvider::class.java),
        )
        Log.d(TAG, "RaceCountdownLarge refresh action ids=${appWidgetIds.joinToString()}")
        // With no placed widgets the alarm has nothing to drive, so it is cancelled instead of
        // waking the device again.
        if (appWidgetIds.isEmpty()) {
            cancelRefresh(appContext)
            return
        }

        if (updateLockedWidgetsIfNeeded(appWidgetManager, appContext, appWidgetIds, raceCountdownLargeWidgetItem())) {
            return
        }

        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                val updatedAt = Instant.now()
                // Unlike onUpdate, the cache is read only after resolve fails, and a null result
                // skips rendering entirely.
                val content = runCatching { RaceWidgetContentResolver(appContext).resolve(updatedAt) }
                    .onFailure { Log.e(TAG, "RaceCountdownLarge refresh resolve failed", it) }
                    .getOrNull()
                    ?: RaceWidgetContentCache.load(appContext)
                if (content == null) {
                    Log.d(TAG, "RaceCountdownLarge refresh skipped because content=null")
                } else {
                    val item = raceCountdownLargeWidgetItem()
                    appWidgetIds.forEach { appWidgetId ->
                        runCatching {
                            updateWidgetRespectingMembership(appWidgetManager, appContext, appWidgetId, item) {
                                GridOneWidgetRemoteViews.renderRaceCountdownLarge(
                                    appContext,
                                    content,
                                    updatedAt,
                                    appWidgetManager.getAppWidgetOptions(appWidgetId),
                                )
                            }
                        }.onFailure {
                            Log.e(TAG, "RaceCountdownLarge refresh data failed id=$appWidgetId", it)
                        }
                    }
                }
            } finally {
                // Running in finally keeps the alarm chain going and releases the broadcast even
                // if the try block throws.
                scheduleRefresh(appContext)
                pendingResult.finish()
            }
        }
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
        private const val TAG = "GridOneWidget"
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.RACE_COUNTDOWN_LARGE_REFRESH"
        /**
         * Together with ACTION_REFRESH this identifies the PendingIntent, so scheduleRefresh and
         * cancelRefresh act on the same alarm.
         */
        private const val REFRESH_REQUEST_CODE = 4104
        private const val MINUTE_MILLIS = 60_000L
        private const val MIN_REFRESH_INTERVAL_MILLIS = 15_000L
        private val SYSTEM_REFRESH_ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
        )

        /**
         * Sends an explicit broadcast to this provider, which onReceive treats exactly like the
         * alarm firing.
         */
        fun requestUpdate(context: Context) {
            val appContext = context.applicationContext
            val intent = Intent(appContext, RaceCountdownLargeWidgetProvider::class.java).apply {
                action = ACTION_REFRESH
            }
            appContext.sendBroadcast(intent)
        }

        private fun canScheduleExactRefresh(context: Context): Boolean {
            // Below Android 12, exact alarms need no special permission, so the exact path is
            // always chosen.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
            val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return false
            return alarmManager.canScheduleExactAlarms()
        }

        internal fun scheduleRefresh(context: Context) {
            val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
            val nowMillis = System.currentTimeMillis()
            // Example: at 10:00:20.000 the next boundary plus 750 ms gives a 40,750 ms delay; at
            // 10:00:50.000 that would be 10,750 ms, so the 15 s floor wins and it fires at
            // 10:01:05. The delay is added to elapsedRealtime, which wall-clock changes do not
            // move.
            val delayMillis = (nextMinuteRefreshAt(nowMillis) - nowMillis)
                .coerceAtLeast(MIN_REFRESH_INTERVAL_MILLIS)
            val triggerAt = SystemClock.elapsedRealtime() + delayMillis
            val pendingIntent = refreshPendingIntent(context)
            runCatching {
                // Without exact-alarm permission the alarm is inexact with a one-minute interval,
                // so the system may delay or batch the firings.
                if (!canScheduleExactRefresh(context)) {
                    alarmManager.setAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerAt,
                        pendingIntent,
                    )
                    alarmManager.setRepeating(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerAt,
                        MINUTE_MILLIS,
                        pendingIntent,
                    )
                } else {
                    // An exact alarm fires once; the finally block in onReceive sets the next one
                    // each time.
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerAt,
                        pendingIntent,
                    )
                }
            }.onSuccess {
                // canScheduleExactRefresh is called again here, so the log shows the permission
                // state at logging time.
                Log.d(TAG, "RaceCountdownLarge scheduled refresh in ${delayMillis}ms exact=${canScheduleExactRefresh(context)}")
            }.onFailure {
                Log.e(TAG, "RaceCountdownLarge schedule refresh failed", it)
            }
        }

        // Shortly after the next minute boundary, but never sooner than the minimum interval.
        private fun nextMinuteRefreshAt(nowMillis: Long): Long {
            // Integer division floors to the start of the current minute, and adding one minute
            // gives the next boundary.
            val nextMinuteStart = ((nowMillis / MINUTE_MILLIS) + 1) * MINUTE_MILLIS
            return maxOf(nextMinuteStart + 750L, nowMillis + MIN_REFRESH_INTERVAL_MILLIS)
        }

        private fun cancelRefresh(context: Context) {
            val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
            alarmManager.cancel(refreshPendingIntent(context))
            Log.d(TAG, "RaceCountdownLarge cancelled refresh")
        }

        private fun refreshPendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, RaceCountdownLargeWidgetProvider::class.java).apply {
                action = ACTION_REFRESH
            }
            // FLAG_UPDATE_CURRENT reuses the one PendingIntent for this request code and action,
            // so repeated scheduling replaces the alarm instead of adding another.
            return PendingIntent.getBroadcast(
                context,
                REFRESH_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
    }
}
