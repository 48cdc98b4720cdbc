/*
 * Renders a favorite-driver home-screen widget in one of five themes and keeps it current with a
 * repeating alarm. Every broadcast enters through onReceive. A signature replay action is handed
 * off straight away, every other action is offered to WidgetAlarmScheduler, and the refresh action
 * either cancels the alarm when no instances remain or re-renders every instance. Update and
 * resize callbacks share the same render path. That path runs on widgetUpdateScope under goAsync,
 * keeps only the ids the membership gate allows, falls back to cached standings when a load fails,
 * and binds the views on the main thread after re-checking state. onEnabled and onDisabled start
 * and stop the alarm, and each alarm-driven refresh schedules the next one when it finishes.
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

class FavoriteDriverAppWidgetProvider : AppWidgetProvider() {
    override fun onReceive(context: Context, intent: Intent) {
        // The replay action is handled first and returns at once, so it never reaches the
        // scheduler, the base-class dispatch or the refresh path.
        if (intent.action == "com.daltavan.f1.feature.widgets.DRIVER_SIGNATURE_REPLAY") {
            DriverSignatureReplay.replay(context, intent)
            return
        }
        // Every other broadcast, including the standard widget actions, is offered to the
        // scheduler along with this provider's class and refresh action before the provider
        // decides whether to handle it itself.
        WidgetAlarmScheduler.handleSystemBroadcast(
            context,
            intent,
            FavoriteDriverAppWidgetProvider::class.java,
            ACTION_REFRESH
        )
        // Non-refresh actions go to AppWidgetProvider's own dispatch, which calls onUpdate,
        // onDeleted, onEnabled and the other callbacks. The early return keeps those broadcasts
        // from also running the refresh branch below.
        if (intent.action != ACTION_REFRESH) {
            super.onReceive(context, intent)
            return
        }
        val appContext = context.applicationContext
        val manager = AppWidgetManager.getInstance(appContext)
        // The refresh intent carries no widget ids, so the ids of every placed instance of this
        // provider are looked up fresh here.
        val ids = manager.getAppWidgetIds(
            ComponentName(appContext, FavoriteDriverAppWidgetProvider::class.java)
        )
        // With zero instances placed, the alarm is cancelled instead of being re-armed, so it
        // stops firing after the last widget is gone.
        if (ids.isEmpty()) {
            WidgetAlarmScheduler.cancelRefresh(
                appContext,
                FavoriteDriverAppWidgetProvider::class.java,
                ACTION_REFRESH,
                REFRESH_REQUEST_CODE
            )
        } else {
            // Passing true makes the finally block in updateDriversInternal schedule the next
            // alarm, which keeps the refresh cycle going.
            updateDriversInternal(appContext, manager, ids, isAlarmRefresh = true)
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        val appContext = context.applicationContext
        // System-driven updates pass false, so they render without scheduling another alarm.
        updateDriversInternal(appContext, appWidgetManager, appWidgetIds, isAlarmRefresh = false)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        val appContext = context.applicationContext
        // Only the resized instance is re-rendered, so the responsive views can pick a layout for
        // its new size options.
        updateDriversInternal(
            appContext,
            appWidgetManager,
            intArrayOf(appWidgetId),
            isAlarmRefresh = false
        )
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val store = WidgetFavoriteStore(context)
        // For each removed id, both its stored config and any queued replay are cleared; other
        // instances keep their settings.
        appWidgetIds.forEach {
            store.clearWidgetConfig(it)
            // Stop any still-queued snapshot replay for the removed instance too.
            DriverSignatureReplay.clear(context, it)
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // The first placed instance starts the refresh alarm. Every scheduling and cancelling call
        // uses the same class, action and request code, so they all address one alarm.
        WidgetAlarmScheduler.scheduleRefresh(
            context.applicationContext,
            FavoriteDriverAppWidgetProvider::class.java,
            ACTION_REFRESH,
            REFRESH_REQUEST_CODE
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // Removing the last instance stops the alarm that onEnabled and each alarm refresh
        // scheduled.
        WidgetAlarmScheduler.cancelRefresh(
            context.applicationContext,
            FavoriteDriverAppWidgetProvider::class.java,
            ACTION_REFRESH,
            REFRESH_REQUEST_CODE
        )
    }

    /**
     * Renders and binds every id in ids on a background coroutine. isAlarmRefresh only decides
     * whether the next alarm is scheduled afterwards.
     */
    private fun updateDriversInternal(
        appContext: Context,
        manager: AppWidgetManager,
        ids: IntArray,
        isAlarmRefresh: Boolean
    ) {
        val store = WidgetFavoriteStore(appContext)
        // goAsync keeps the broadcast alive until the coroutine ends.
        val pendingResult = goAsync()
        // invokeOnCompletion finishes the pending broadcast once the coroutine ends, whether it
        // completes, fails or is cancelled.
        widgetUpdateScope.launch {
            try {
                // The predicate reports, per widget, whether its stored theme needs membership.
                // Only the ids this call returns are rendered in the loop below.
                val entitledIds = manager.updateThemeGates(appContext, ids) {
                    store.loadDriverTheme(it).requiresMembership
                }
                entitledIds.forEach { appWidgetId ->
                    val theme = store.loadDriverTheme(appWidgetId)
                    // Any failure while loading fresh data becomes null here instead of aborting
                    // the loop, which leaves the cached values to fill in.
                    val favoriteWithStandings = runCatching {
                        loadFavoriteDriverWithStandings(appContext, appWidgetId)
                    }.getOrNull()
                    // Cached standings serve as the fallback when the load fails.
                    val cachedDriver = cachedFavoriteDriverStanding(appContext, appWidgetId)
                    val cachedDrivers = WidgetStandingsCache.loadDriversList(appContext)
                    // If the fresh load threw, both the driver and the standings come from the
                    // cache. If it succeeded, its values win even though the cache was still read.
                    val favoriteDriver = favoriteWithStandings?.driver ?: cachedDriver
                    val standings = favoriteWithStandings?.standings ?: cachedDrivers
                    // These size options let responsiveWidgetViews choose between the small,
                    // medium and large views built below.
                    val options = manager.getAppWidgetOptions(appWidgetId)
                    val launch = widgetConfigPendingIntent(appContext, appWidgetId)
                    // The theme read at the start of this iteration picks the renderer. The same
                    // value is compared again before binding, to detect a theme change made in the
                    // meantime.
                    val views = when (theme) {
                        // Each size has its own root view id, so the config click intent must be
                        // attached to the matching root of every layout.
                        DriverWidgetTheme.CLASSIC -> responsiveWidgetViews(
                            options = options,
                            small = GridOneWidgetRemoteViews.renderDriverOverviewSmall(appContext, favoriteDriver).apply {
                                setOnClickPendingIntent(
                                    R.id.driver_overview_small_root,
                                    launch
                                )
                            },
                            medium = GridOneWidgetRemoteViews.renderDriverOverviewMedium(appContext, favoriteDriver).apply {
                                setOnClickPendingIntent(
                                    R.id.driver_overview_medium_root,
                                    launch
                                )
                            },
                            large = GridOneWidgetRemoteViews.renderDriverOverviewLarge(
                                context = appContext,
                                favoriteDriver = favoriteDriver,
                                standings = standings
                            ).apply {
                                setOnClickPendingIntent(R.id.driver_overview_large_root, launch)
                            }
                        )
                        DriverWidgetTheme.HELMET -> responsiveWidgetViews(
                            options = options,
                            small = GridOneWidgetRemoteViews.renderFavoriteDriverSnapshotSmall(appContext, favoriteDriver)
                                .apply {
                                    setOnClickPendingIntent(
                                        R.id.favorite_driver_snapshot_root,
                                        launch
                                    )
                                },
                            medium = GridOneWidgetRemoteViews.renderFavoriteDriverSnapshotMedium(appContext, favoriteDriver)
                                .apply {
                                    setOnClickPendingIntent(
                                        R.id.favorite_driver_snapshot_medium_root,
                                        launch
                                    )
                                },
                            large = GridOneWidgetRemoteViews.renderFavoriteDriverSnapshotLarge(
                                context = appContext,
                                favoriteDriver = favoriteDriver,
                                standings = standings
                            ).apply {
                                setOnClickPendingIntent(
                                    R.id.favorite_driver_snapshot_large_root,
                                    launch
                                )
                            }
                        )
                        DriverWidgetTheme.GRAFFITI -> responsiveWidgetViews(
                            options = options,
                            small = GridOneWidgetRemoteViews.renderFavoriteDriverHeroSmall(appContext, favoriteDriver)
                                .apply {
                                    setOnClickPendingIntent(R.id.favorite_driver_hero_root, launch)
                                },
                            medium = GridOneWidgetRemoteViews.renderFavoriteDriverStatsMedium(appContext, favoriteDriver)
                                .apply {
                                    setOnClickPendingIntent(R.id.favorite_driver_stats_root, launch)
                                },
                            large = GridOneWidgetRemoteViews.renderDriverStandingsLarge(
                                context = appContext,
                                favoriteDriver = favoriteDriver,
                                standings = standings
                            ).apply {
                                setOnClickPendingIntent(R.id.driver_standings_large_root, launch)
                            }
                        )
                        // The signature views receive the widget id. Unlike the other responsive
                        // themes, no click intent is attached to them here.
                        DriverWidgetTheme.SIGNATURE -> responsiveWidgetViews(
                            options = options,
                            small = GridOneWidgetRemoteViews.renderDriverSignatureSmall(
                                appContext,
                                appWidgetId,
                                favoriteDriver
                            ),
                            medium = GridOneWidgetRemoteViews.renderDriverSignatureMedium(
                                appContext,
                                appWidgetId,
                                favoriteDriver
                            ),
                            large = GridOneWidgetRemoteViews.renderDriverSignatureLarge(
                                context = appContext,
                                appWidgetId = appWidgetId,
                                favoriteDriver = favoriteDriver,
                                standings = standings
                            )
                        )
                        // The flame renderer takes the size options itself instead of going
                        // through responsiveWidgetViews.
                        DriverWidgetTheme.FLAME -> DriverFlameWidgetRenderer.render(
                            context = appContext,
                            appWidgetId = appWidgetId,
                            driver = favoriteDriver,
                            standings = standings,
                            options = options
                        )
                    }
                    // Bind on the main thread. Re-check the binding, the selected theme
                    // and the membership gate first so deleted or re-themed widgets and
                    // gated themes are skipped.
                    withContext(Dispatchers.Main.immediate) {
                        // The widget must still exist, must still have the theme that was
                        // rendered, and must pass the membership gate as it stands now. If any
                        // check fails, the freshly built views are dropped.
                        if (manager.getAppWidgetInfo(appWidgetId) != null &&
                            store.loadDriverTheme(appWidgetId) == theme &&
                            !shouldGateWidgetTheme(
                                theme.requiresMembership,
                                GridOnePreferences.hasActiveMemberAccess(appContext)
                            )
                        ) {
                            // Binding happens on the main dispatcher, after all rendering has been
                            // done off it.
                            manager.safeUpdateAppWidget(appWidgetId, views)
                        }
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine actually stops instead of being logged
                // as an update failure.
                throw error
            } catch (error: Throwable) {
                // The try block wraps the whole loop, so an error here skips every id not yet
                // bound in this pass.
                Log.e(
                    "GridOneConsolidatedWidget",
                    "Failed to update favorite driver widgets",
                    error
                )
            } finally {
                // Because this runs in finally, the next alarm is scheduled even when rendering
                // failed or was cancelled, so the refresh cycle keeps going.
                if (isAlarmRefresh) {
                    WidgetAlarmScheduler.scheduleRefresh(
                        appContext,
                        FavoriteDriverAppWidgetProvider::class.java,
                        ACTION_REFRESH,
                        REFRESH_REQUEST_CODE
                    )
                }
            }
        }.invokeOnCompletion { pendingResult?.finish() }
    }

    companion object {
        /**
         * This shared request code is what lets cancelRefresh and scheduleRefresh match the same
         * pending alarm.
         */
        private const val REFRESH_REQUEST_CODE = 4501
        /**
         * This is the action string that onReceive compares against and that the scheduler is
         * given for this provider.
         */
        const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.CONSOLIDATED_DRIVER_REFRESH"

        /**
         * Lets other code ask for a refresh of this provider through the scheduler, using this
         * provider's class and refresh action.
         */
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(
                context,
                FavoriteDriverAppWidgetProvider::class.java,
                ACTION_REFRESH
            )
        }
    }
}
