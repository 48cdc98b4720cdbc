/*
 * Draws and refreshes the season progress home-screen widget in one of two themes and keeps a
 * periodic refresh alarm running while any instance exists. System callbacks and the custom
 * refresh broadcast all go through updateProgressInternal, which renders on widgetUpdateScope and
 * pushes the views on the main thread. Each instance's theme comes from WidgetFavoriteStore, and
 * the alarm is scheduled in onEnabled, cancelled in onDisabled or when the refresh finds no
 * instances, and re-armed after every alarm-driven pass.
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
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Season progress widget built from [RemoteViews][android.widget.RemoteViews]; the rendering
 * lives in [GridOneWidgetRemoteViews].
 */
class SeasonProgressAppWidgetProvider : AppWidgetProvider() {

    /**
     * The scheduler sees every broadcast first; any action other than ACTION_REFRESH goes to the
     * base class, which dispatches it to onUpdate, onDeleted and the other callbacks.
     */
    override fun onReceive(context: Context, intent: Intent) {
        WidgetAlarmScheduler.handleSystemBroadcast(context, intent, javaClass, ACTION_REFRESH)
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }
        val appContext = context.applicationContext
        val manager = AppWidgetManager.getInstance(appContext)
        val ids = manager.getAppWidgetIds(ComponentName(appContext, SeasonProgressAppWidgetProvider::class.java))
        // A refresh alarm that finds no placed instances cancels itself instead of rescheduling,
        // so it stops firing.
        if (ids.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(appContext, SeasonProgressAppWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
            return
        }
        // Passing true here makes the finally block arm the next alarm once this pass ends.
        updateProgressInternal(appContext, manager, ids, isAlarmRefresh = true)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        val appContext = context.applicationContext
        updateProgressInternal(appContext, appWidgetManager, appWidgetIds, isAlarmRefresh = false)
    }

    /**
     * Only the resized instance is redrawn, because the options bundle decides which responsive
     * layout is shown.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        val appContext = context.applicationContext
        updateProgressInternal(appContext, appWidgetManager, intArrayOf(appWidgetId), isAlarmRefresh = false)
    }

    /**
     * Drops the stored theme config for each removed instance so stale entries do not pile up.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val store = WidgetFavoriteStore(context)
        appWidgetIds.forEach { store.clearWidgetConfig(it) }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetAlarmScheduler.scheduleRefresh(context.applicationContext, SeasonProgressAppWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAlarmScheduler.cancelRefresh(context.applicationContext, SeasonProgressAppWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
    }

    private fun updateProgressInternal(appContext: Context, manager: AppWidgetManager, ids: IntArray, isAlarmRefresh: Boolean) {
        val store = WidgetFavoriteStore(appContext)
        // goAsync keeps the broadcast alive until the coroutine ends.
        val pendingResult = goAsync()
        // The coroutine holds the broadcast open, and pendingResult is finished when the job
        // completes for any reason, including an early return, a logged failure or cancellation.
        widgetUpdateScope.launch {
            try {
                // The stored theme's membership requirement is passed per id, and only the ids
                // returned are drawn. An empty result ends the pass early, but the finally block
                // still runs.
                val validIds = manager.updateThemeGates(appContext, ids, false) { id ->
                    store.loadProgressTheme(id).requiresMembership
                }
                if (validIds.isEmpty()) {
                    return@launch
                }
                // Each data source falls back in order, and failures become null through
                // runCatching. The layout falls back to a sample. The bar presentation falls back
                // to the cache, then to a sample, so a widget is always drawn even offline.
                val seasonLayout = runCatching { loadSeasonProgressMediumLayout(appContext) }.getOrNull()
                    ?: sampleSeasonProgressMediumLayout(appContext)
                val barPresentation = runCatching { loadSeasonProgressBarPresentation(appContext) }.getOrNull()
                    ?: SeasonProgressBarCache.load(appContext)
                    ?: SeasonProgressBarRenderer.samplePresentation(appContext)

                // The theme is read per instance, so different instances can show different themes
                // in the same pass.
                validIds.forEach { appWidgetId ->
                    val preferredTheme = store.loadProgressTheme(appWidgetId)
                    val options = manager.getAppWidgetOptions(appWidgetId)
                    val configPendingIntent = widgetConfigPendingIntent(appContext, appWidgetId)
                    when (preferredTheme) {
                        SeasonProgressWidgetTheme.CLASSIC -> {
                            val smallViews = GridOneWidgetRemoteViews.renderSeasonProgressBarSmall(appContext, barPresentation).apply {
                                setOnClickPendingIntent(R.id.widget_season_progress_bar_small_root, configPendingIntent)
                            }
                            val mediumViews = GridOneWidgetRemoteViews.renderSeasonProgressBarMedium(appContext, barPresentation).apply {
                                setOnClickPendingIntent(R.id.widget_season_progress_bar_medium_root, configPendingIntent)
                            }
                            // Both sizes are built up front and responsiveWidgetViews picks
                            // between them using the instance's options.
                            val views = responsiveWidgetViews(options, smallViews, mediumViews)

                            // Rendering ran off the main thread, so the instance may have been
                            // deleted, its theme changed, or membership lost in the meantime. Any
                            // of these skips the push rather than overwriting newer state.
                            withContext(Dispatchers.Main.immediate) {
                                if (manager.getAppWidgetInfo(appWidgetId) == null) return@withContext
                                if (store.loadProgressTheme(appWidgetId) != preferredTheme) return@withContext
                                if (shouldGateWidgetTheme(preferredTheme.requiresMembership, GridOnePreferences.hasActiveMemberAccess(appContext))) return@withContext
                                manager.safeUpdateAppWidget(appWidgetId, views)
                            }
                        }
                        // Here the small snapshot view is passed into renderSeasonProgressMedium,
                        // which receives the options and the config intent to build the final
                        // views.
                        SeasonProgressWidgetTheme.GRADIENT -> {
                            val smallViews = GridOneWidgetRemoteViews.renderSeasonProgressSnapshotSmall(appContext, seasonLayout).apply {
                                setOnClickPendingIntent(R.id.season_progress_snapshot_root, configPendingIntent)
                            }
                            val views = GridOneWidgetRemoteViews.renderSeasonProgressMedium(
                                context = appContext,
                                layout = seasonLayout,
                                widgetOptions = options,
                                smallDesignVariant = smallViews,
                                configPendingIntent = configPendingIntent,
                            )

                            withContext(Dispatchers.Main.immediate) {
                                if (manager.getAppWidgetInfo(appWidgetId) == null) return@withContext
                                if (store.loadProgressTheme(appWidgetId) != preferredTheme) return@withContext
                                if (shouldGateWidgetTheme(preferredTheme.requiresMembership, GridOnePreferences.hasActiveMemberAccess(appContext))) return@withContext
                                manager.safeUpdateAppWidget(appWidgetId, views)
                            }
                        }
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the job actually ends as cancelled. Any other error
                // is only logged, so one failing pass does not stop later refreshes.
                throw error
            } catch (error: Throwable) {
                Log.e("GridOneConsolidatedWidget", "Failed to update season progress widgets", error)
            } finally {
                // Manual, resize and system updates never reschedule. Only alarm passes keep the
                // refresh chain going.
                if (isAlarmRefresh) {
                    WidgetAlarmScheduler.scheduleRefresh(appContext, SeasonProgressAppWidgetProvider::class.java, ACTION_REFRESH, REFRESH_REQUEST_CODE)
                }
            }
        }.invokeOnCompletion { pendingResult?.finish() }
    }

    companion object {
        /**
         * This action string marks this provider's own refresh broadcasts, and onReceive routes on
         * it.
         */
        const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.CONSOLIDATED_PROGRESS_REFRESH"

        /**
         * Lets other code ask for a refresh of this widget through the scheduler, using the same
         * refresh action.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(context, SeasonProgressAppWidgetProvider::class.java, ACTION_REFRESH)
        }

        /**
         * Every schedule and cancel call here passes this code along with the action, so they all
         * refer to the same refresh alarm.
         */
        private const val REFRESH_REQUEST_CODE = 4504
    }
}
