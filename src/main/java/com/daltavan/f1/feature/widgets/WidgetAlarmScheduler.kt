/*
 * Triggers, schedules and cancels widget refreshes, each by delivering a caller-chosen refresh
 * action broadcast to one AppWidgetProvider class. The refresh PendingIntent is built from the
 * provider class, action and request code, so scheduleRefresh and cancelRefresh must get the same
 * three values to act on the same alarm. Boot, package replacement and time or timezone changes
 * become an immediate refresh request, while alarms first fire just after the next wall-clock
 * minute, at least 15 seconds out.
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
import android.os.SystemClock
import android.util.Log

object WidgetAlarmScheduler {
    private const val TAG = "WidgetAlarm"
    /**
     * Used only as the repeat period on the inexact path.
     */
    private const val DEFAULT_INTERVAL_MILLIS = 15L * 60L * 1000L
    private const val MINUTE_MILLIS = 60_000L
    /**
     * Floor on any first delay, so no alarm is ever armed under 15 seconds ahead.
     */
    private const val MIN_REFRESH_INTERVAL_MILLIS = 15_000L
    val SYSTEM_REFRESH_ACTIONS = setOf(
        Intent.ACTION_BOOT_COMPLETED,
        Intent.ACTION_MY_PACKAGE_REPLACED,
        Intent.ACTION_TIME_CHANGED,
        Intent.ACTION_TIMEZONE_CHANGED
    )

    /**
     * Actions outside SYSTEM_REFRESH_ACTIONS are ignored, and a null action is never in the set,
     * so nothing is sent for it.
     */
    fun handleSystemBroadcast(
        context: Context,
        intent: Intent,
        providerClass: Class<out AppWidgetProvider>,
        refreshAction: String
    ) {
        if (intent.action in SYSTEM_REFRESH_ACTIONS) {
            requestUpdate(context, providerClass, refreshAction)
        }
    }

    fun requestUpdate(
        context: Context,
        providerClass: Class<out AppWidgetProvider>,
        refreshAction: String
    ) {
        val appContext = context.applicationContext
        // The intent names providerClass explicitly, so only that provider receives the refresh
        // action.
        appContext.sendBroadcast(
            Intent(appContext, providerClass).apply {
                action = refreshAction
            }
        )
    }

    fun scheduleRefresh(
        context: Context,
        providerClass: Class<out AppWidgetProvider>,
        refreshAction: String,
        requestCode: Int,
        intervalMillis: Long = DEFAULT_INTERVAL_MILLIS,
        initialDelayMillis: Long? = null
    ) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        val now = System.currentTimeMillis()
        val boundaryTimeMillis = nextMinuteRefreshAt(now)
        // Example: 10 000 ms into a minute gives a boundary at the next minute plus 750 ms, so the
        // delay is 50 750 ms; 59 500 ms in gives 15 000 ms. A caller delay of 5 000 ms is raised
        // to 15 000.
        val delay = when {
            initialDelayMillis != null -> initialDelayMillis.coerceAtLeast(MIN_REFRESH_INTERVAL_MILLIS)
            else -> (boundaryTimeMillis - now).coerceAtLeast(MIN_REFRESH_INTERVAL_MILLIS)
        }
        // Wall-clock time only picks the delay; the alarm itself runs on elapsed realtime, which
        // counts through sleep and ignores clock changes.
        val triggerAtMillis = SystemClock.elapsedRealtime() + delay
        val pendingIntent = refreshPendingIntent(context, providerClass, refreshAction, requestCode)

        // Any exception from the alarm manager is logged, never rethrown.
        runCatching {
            // Without exact-alarm permission, inexact alarms are used, including one repeating
            // every intervalMillis.
            if (!canScheduleExactRefresh(context)) {
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerAtMillis,
                    pendingIntent
                )
                alarmManager.setRepeating(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerAtMillis,
                    intervalMillis,
                    pendingIntent
                )
            } else {
                // Only a one-shot alarm is set on this path; no repeat is registered here.
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerAtMillis,
                    pendingIntent
                )
            }
        }.onSuccess {
            Log.d(TAG, "${providerClass.simpleName} scheduled refresh in ${delay}ms")
        }.onFailure {
            Log.e(TAG, "${providerClass.simpleName} schedule refresh failed", it)
        }
    }

    fun cancelRefresh(
        context: Context,
        providerClass: Class<out AppWidgetProvider>,
        refreshAction: String,
        requestCode: Int
    ) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        // Cancelling matches an equal PendingIntent, meaning the same component, action and
        // request code.
        alarmManager.cancel(refreshPendingIntent(context, providerClass, refreshAction, requestCode))
        Log.d(TAG, "${providerClass.simpleName} cancelled refresh")
    }

    fun hasInstalledWidgets(
        context: Context,
        providerClass: Class<out AppWidgetProvider>
    ): Boolean {
        val widgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, providerClass)
        // An empty id array means the host has no placed widget of this provider.
        return widgetManager.getAppWidgetIds(componentName).isNotEmpty()
    }

    private fun canScheduleExactRefresh(context: Context): Boolean {
        // Before Android 12 exact alarms need no separate grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        // A missing alarm service reports false, sending scheduleRefresh down the inexact path.
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return false
        return alarmManager.canScheduleExactAlarms()
    }

    private fun nextMinuteRefreshAt(nowMillis: Long): Long {
        // Integer division floors to the start of the current minute; adding one minute gives the
        // next boundary, e.g. 125 000 becomes 180 000.
        val nextMinute = ((nowMillis / MINUTE_MILLIS) + 1L) * MINUTE_MILLIS
        // The 750 ms offset places the refresh just after the minute turns; the max keeps at least
        // 15 seconds from now.
        return maxOf(nextMinute + 750L, nowMillis + MIN_REFRESH_INTERVAL_MILLIS)
    }

    private fun refreshPendingIntent(
        context: Context,
        providerClass: Class<out AppWidgetProvider>,
        refreshAction: String,
        requestCode: Int
    ): PendingIntent {
        val intent = Intent(context, providerClass).apply {
            action = refreshAction
        }
        // FLAG_UPDATE_CURRENT reuses any matching PendingIntent for this request code, and
        // FLAG_IMMUTABLE stops its intent from being altered by the sender.
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
