/*
 * Runs a background loop on an IO coroutine scope that, once started, asks the three race widget
 * providers to update every minute. Calls to start after the first return at once, and a failed
 * pass is logged without ending the loop.
 */
package com.daltavan.f1.feature.widgets

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object WidgetRefreshScheduler {
    private const val TAG = "WidgetRefresh"
    private const val REFRESH_INTERVAL_MS = 60_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var started = false

    fun start(context: Context) {
        if (started) return
        started = true

        scope.launch {
            // The loop keeps only the application context, not the caller's context.
            val appContext = context.applicationContext
            while (isActive) {
                try {
                    refreshAllRaceWidgets(appContext)
                } catch (t: Throwable) {
                    Log.e(TAG, "Widget refresh failed", t)
                }
                // The delay follows each refresh, so the first pass runs at once and later passes
                // start 60 s after the previous one ends.
                delay(REFRESH_INTERVAL_MS)
            }
        }
    }

    suspend fun refreshAllRaceWidgets(context: Context) {
        RaceScheduleAppWidgetProvider.requestUpdate(context)
        RaceCountdownAppWidgetProvider.requestUpdate(context)
        SeasonProgressAppWidgetProvider.requestUpdate(context)
    }
}
