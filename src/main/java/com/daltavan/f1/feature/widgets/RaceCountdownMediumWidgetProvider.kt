/*
 * Keeps a medium race-countdown home-screen widget current by rendering stored content at once and
 * then fresher resolved content. onUpdate first draws every widget from RaceWidgetContentCache,
 * then resolves new content on widgetUpdateScope and redraws. A self-re-arming alarm sends
 * ACTION_REFRESH about once a minute, and onReceive answers it by resolving content (falling back
 * to the cache) and redrawing each placed widget. Both paths stop early when
 * updateLockedWidgetsIfNeeded returns true. Both use goAsync so the broadcast stays alive until
 * the coroutine ends. The alarm is cancelled when no widgets remain.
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

class RaceCountdownMediumWidgetProvider : AppWidgetProvider() {

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize reruns the whole update for this one id, so rendering reads the new size from
        // getAppWidgetOptions.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Boot, package replacement and clock or time-zone changes are turned into an
        // ACTION_REFRESH broadcast, so one code path redraws the countdown and re-arms the alarm.
        if (intent.action in SYSTEM_REFRESH_ACTIONS) {
            requestUpdate(context)
            return
        }
        // Any other action, including the standard widget broadcasts, goes to AppWidgetProvider,
        // which dispatches to onUpdate, onEnabled, onDisabled and onAppWidgetOptionsChanged.
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }

        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(appContext, RaceCountdownMediumWidgetProvider::class.java),
        )
        Log.d(TAG, "RaceCountdownMedium refresh action ids=${appWidgetIds.joinToString()}")

        // With no widgets placed, the alarm is cancelled and not re-armed, which ends the refresh
        // chain.
        if (appWidgetIds.isEmpty()) {
            cancelRefresh(appContext)
            return
        }
        // This early return comes before goAsync and before scheduleRefresh, so this path does not
        // re-arm the alarm.
        if (updateLockedWidgetsIfNeeded(
                appWidgetManager = appWidgetManager,
                context = appContext,
                appWidgetIds = appWidgetIds,
                item = raceCountdownMediumWidgetItem(),
            )
        ) {
            return
        }

        // goAsync lets the broadcast outlive onReceive, and the finally block below finishes it.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                val now = Instant.now()
                // Fresh content is preferred. If the resolver throws, the failure is logged and
                // getOrNull yields null, so the cached copy is loaded instead.
                val content = runCatching {
                    RaceWidgetContentResolver(appContext).resolve(now)
                }.onFailure {
                    Log.e(TAG, "RaceCountdownMedium refresh resolve failed", it)
                }.getOrNull() ?: RaceWidgetContentCache.load(appContext)

                // With neither fresh nor cached content nothing is drawn, but the finally block
                // still re-arms the alarm.
                if (content == null) {
                    Log.d(TAG, "RaceCountdownMedium refresh skipped because content=null")
                    return@launch
                }

                val item = raceCountdownMediumWidgetItem()
                appWidgetIds.forEach { appWidgetId ->
                    runCatching {
                        updateWidgetRespectingMembership(appWidgetManager, appContext, appWidgetId, item) {
                            GridOneWidgetRemoteViews.renderRaceCountdownMedium(
                                context = appContext,
                                content = content,
                                now = now,
                                appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId),
                            )
                        }
                    }.onFailure {
                        Log.e(TAG, "RaceCountdownMedium refresh data failed id=$appWidgetId", it)
                    }
                }
            } finally {
                // This runs on every exit, including the early return and exceptions, so the chain
                // continues before the broadcast is released.
                scheduleRefresh(appContext)
                pendingResult.finish()
            }
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        Log.d(TAG, "RaceCountdownMedium onUpdate ids=${appWidgetIds.joinToString()}")
        if (updateLockedWidgetsIfNeeded(
                appWidgetManager = appWidgetManager,
                context = context,
                appWidgetIds = appWidgetIds,
                item = raceCountdownMediumWidgetItem(),
            )
        ) {
            return
        }
        // The cached content, which may be null, is drawn synchronously so widgets show something
        // without waiting for the resolver. No now is passed here.
        val cachedContent = RaceWidgetContentCache.load(context)
        appWidgetIds.forEach { appWidgetId ->
            appWidgetManager.updateAppWidget(
                appWidgetId,
                GridOneWidgetRemoteViews.renderRaceCountdownMedium(
                    context = context,
                    content = cachedContent,
                    appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId),
                ),
            )
        }
        // This call and the one after the coroutine use the same PendingIntent, so the later alarm
        // replaces this one rather than adding another.
        scheduleRefresh(context.applicationContext)

        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            val now = Instant.now()
            // If resolving fails, the widgets are redrawn from the cachedContent already shown.
            val resolvedContent = runCatching {
                RaceWidgetContentResolver(context).resolve(now)
            }.onFailure {
                Log.e(TAG, "RaceCountdownMedium onUpdate resolve failed", it)
            }.getOrNull() ?: cachedContent
            val item = raceCountdownMediumWidgetItem()
            appWidgetIds.forEach { appWidgetId ->
                updateWidgetRespectingMembership(appWidgetManager, context, appWidgetId, item) {
                    GridOneWidgetRemoteViews.renderRaceCountdownMedium(
                        context = context,
                        content = resolvedContent,
                        now = now,
                        appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId),
                    )
                }
            }
            scheduleRefresh(context.applicationContext)
        }.invokeOnCompletion { pendingResult?.finish() }
    }

    /**
     * Called when the first instance is placed, so the minute refresh starts then.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        scheduleRefresh(context.applicationContext)
    }

    /**
     * Called when the last instance is removed.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        cancelRefresh(context.applicationContext)
    }

    companion object {
        private const val TAG = "GridOneWidget"
        /**
         * The alarm, requestUpdate and onReceive must all use this exact action string. It is also
         * part of PendingIntent identity, so cancel can match the alarm.
         */
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.RACE_COUNTDOWN_MEDIUM_REFRESH"
        /**
         * The request code plus the intent identify the single refresh PendingIntent shared by
         * schedule and cancel.
         */
        private const val REFRESH_REQUEST_CODE = 4103
        private const val MIN_REFRESH_INTERVAL_MILLIS = 15_000L
        private val SYSTEM_REFRESH_ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
        )

        /**
         * Sends an explicit broadcast to this provider, which onReceive handles as a refresh.
         */
        fun requestUpdate(context: Context) {
            val appContext = context.applicationContext
            val intent = Intent(appContext, RaceCountdownMediumWidgetProvider::class.java).apply {
                action = ACTION_REFRESH
            }
            appContext.sendBroadcast(intent)
        }

        // Exact alarms need no permission check before Android 12.
        private fun canScheduleExactRefresh(context: Context): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                return true
            }
            // A missing AlarmManager is treated as no exact-alarm access.
            val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return false
            return alarmManager.canScheduleExactAlarms()
        }

        fun scheduleRefresh(context: Context) {
            val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
            val now = System.currentTimeMillis()
            // For example, 10,000 ms into a minute the target is 50,750 ms away. At 55,000 ms it
            // would be only 5,750 ms away, so the 15,000 ms minimum applies.
            val refreshDelayMillis = (nextMinuteRefreshAt(now) - now).coerceAtLeast(MIN_REFRESH_INTERVAL_MILLIS)
            // The delay comes from wall-clock time but is applied to elapsedRealtime, so later
            // clock changes do not move the alarm. The WAKEUP type fires even while the device
            // sleeps.
            val triggerAt = SystemClock.elapsedRealtime() + refreshDelayMillis
            val refreshIntent = refreshPendingIntent(context)
            runCatching {
                if (canScheduleExactRefresh(context)) {
                    // This is a one-shot exact alarm. The next one is armed when the refresh
                    // handler calls scheduleRefresh again.
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerAt,
                        refreshIntent,
                    )
                } else {
                    // Without exact-alarm access the system may deliver these alarms later than
                    // triggerAt.
                    alarmManager.setAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerAt,
                        refreshIntent,
                    )
                    alarmManager.setRepeating(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerAt,
                        MINUTE_MILLIS,
                        refreshIntent,
                    )
                }
            }.onSuccess {
                // canScheduleExactRefresh is queried again only for the log text.
                Log.d(TAG, "RaceCountdownMedium scheduled refresh in ${refreshDelayMillis}ms exact=${canScheduleExactRefresh(context)}")
            }.onFailure {
                Log.e(TAG, "RaceCountdownMedium schedule refresh failed", it)
            }
        }

        private fun cancelRefresh(context: Context) {
            val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
            // cancel matches any alarm whose PendingIntent is equal (same component, action and
            // request code), so it removes the alarm set by scheduleRefresh.
            alarmManager.cancel(refreshPendingIntent(context))
            Log.d(TAG, "RaceCountdownMedium cancelled refresh")
        }

        // Shortly after the next full minute, but never sooner than the minimum interval.
        private fun nextMinuteRefreshAt(now: Long): Long {
            // For example, now = 125,300 gives (2 + 1) × 60,000 + 750 = 180,750, which beats
            // 140,300. For now = 170,000 the candidate is 180,750, but 185,000 wins.
            return maxOf((now / MINUTE_MILLIS + 1L) * MINUTE_MILLIS + 750L, now + MIN_REFRESH_INTERVAL_MILLIS)
        }

        private fun refreshPendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, RaceCountdownMediumWidgetProvider::class.java).apply {
                action = ACTION_REFRESH
            }
            // FLAG_UPDATE_CURRENT reuses the existing PendingIntent for this identity.
            // FLAG_IMMUTABLE keeps receivers from altering the intent and is required on newer
            // Android versions.
            return PendingIntent.getBroadcast(
                context,
                REFRESH_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        private const val MINUTE_MILLIS = 60_000L
    }
}
