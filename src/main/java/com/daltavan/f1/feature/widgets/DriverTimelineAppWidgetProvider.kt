/*
 * Keeps home-screen widget instances showing a chosen driver's timeline. Each instance first shows
 * cached data at once, then fresh data loaded within a time limit. Refresh broadcasts, onUpdate
 * and resizes all lead into updateWidgets, which holds the broadcast open with goAsync and hands
 * each instance to publishWidget, which calls render and then renderSize. Two pieces of state are
 * shared: the driver id stored per widget in WidgetFavoriteStore, and the member lock state. Both
 * are checked again right before each updateAppWidget call, so a widget that was reconfigured or
 * locked meanwhile is not overwritten with out-of-date views.
 */
package com.daltavan.f1.feature.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.SizeF
import android.widget.RemoteViews
import com.daltavan.f1.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class DriverTimelineAppWidgetProvider : AppWidgetProvider() {

    /**
     * Every broadcast passes through the scheduler first. The refresh action then updates every
     * instance of this provider with a fresh load and returns early, so super never dispatches it
     * as an ordinary widget event.
     */
    override fun onReceive(context: Context, intent: Intent) {
        WidgetAlarmScheduler.handleSystemBroadcast(
            context,
            intent,
            DriverTimelineAppWidgetProvider::class.java,
            ACTION_REFRESH,
        )
        if (intent.action == ACTION_REFRESH) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(
                ComponentName(context, DriverTimelineAppWidgetProvider::class.java),
            )
            updateWidgets(
                context = context,
                manager = manager,
                ids = ids,
                refreshData = true,
            )
            return
        }
        super.onReceive(context, intent)
    }

    override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        updateWidgets(
            context = context,
            manager = manager,
            ids = appWidgetIds,
            refreshData = true,
        )
    }

    /**
     * A resize changes only the layout size, so the widget is drawn again from cached data without
     * a fresh load.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        updateWidgets(
            context = context,
            manager = manager,
            ids = intArrayOf(appWidgetId),
            refreshData = false,
        )
    }

    /**
     * Removes the stored configuration for each deleted instance, so a later publish for that id
     * has no expected driver to match.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        val store = WidgetFavoriteStore(context)
        appWidgetIds.forEach(store::clearWidgetConfig)
    }

    private fun updateWidgets(
        context: Context,
        manager: AppWidgetManager,
        ids: IntArray,
        refreshData: Boolean,
    ) {
        // Returning here, before goAsync, means an empty call never opens a pending result that
        // would need finishing.
        if (ids.isEmpty()) return
        val appContext = context.applicationContext
        val provider = ComponentName(appContext, DriverTimelineAppWidgetProvider::class.java)
        // The broadcast stays alive until finish runs in the finally block below. That block runs
        // even on timeout or failure, so it must stay there.
        val pendingResult = goAsync()
        widgetUpdateScope.launch {
            try {
                val store = WidgetFavoriteStore(appContext)
                val driverByWidget = ids.associateWith(store::loadDriverId)
                // Keyed by driver id so that widgets sharing a driver, or sharing no selection
                // (null), read the cache once. getOrPut treats a stored null as absent, so a cache
                // miss is read again for the next widget with that driver.
                val cachedData = mutableMapOf<String?, FavoriteDriverMediumData?>()
                val isLocked = isLocked(context = appContext)
                // First pass: show cached data right away.
                driverByWidget.forEach { (id, driverId) ->
                    val display = if (isLocked) {
                        // Locked widgets get no data, because renderSize draws the subscription
                        // gate whatever the data.
                        null
                    } else {
                        cachedData.getOrPut(driverId) {
                            cachedDriverTimelineData(context = appContext, driverId = driverId)
                        }
                    }
                    publishWidget(
                        manager = manager,
                        provider = provider,
                        store = store,
                        scope = this,
                        appContext = appContext,
                        id = id,
                        expectedDriverId = driverId,
                        data = display,
                    )
                }
                // Second pass: load fresh data and publish only what changed.
                if (!isLocked && refreshData) {
                    // The fresh pass is cut off after 8,000 ms. Widgets not yet reached keep the
                    // cached render from the first pass, and the block's result is discarded.
                    withTimeoutOrNull(8_000) {
                        val refreshedData = mutableMapOf<String?, FavoriteDriverMediumData?>()
                        // A widget whose stored driver changed after the first pass is skipped,
                        // because its newer configuration owns the next update.
                        driverByWidget.forEach { (id, driverId) ->
                            if (store.loadDriverId(id) != driverId) return@forEach
                            // The lock is checked again for each widget because membership can
                            // change while slow loads run. A widget that became locked is switched
                            // to the gate at once.
                            if (isLocked(appContext)) {
                                publishWidget(
                                    manager = manager,
                                    provider = provider,
                                    store = store,
                                    scope = this@launch,
                                    appContext = appContext,
                                    id = id,
                                    expectedDriverId = driverId,
                                    data = null,
                                )
                                return@forEach
                            }
                            val fresh = refreshedData.getOrPut(driverId) {
                                // The first widget id seen for a driver does the load, and later
                                // widgets with the same driver reuse the result. takeIf drops a
                                // result for a different driver unless no driver was configured
                                // (null).
                                loadFavoriteDriverMediumData(
                                    context = appContext,
                                    appWidgetId = id,
                                )?.takeIf { driverId == null || it.standing.driverId == driverId }
                            }
                            // Publishes only when the fresh data differs from the cached data by
                            // equals. A failed or dropped load (null) leaves the cached views in
                            // place.
                            if (fresh != null && fresh != cachedData[driverId]) {
                                publishWidget(
                                    manager = manager,
                                    provider = provider,
                                    store = store,
                                    scope = this@launch,
                                    appContext = appContext,
                                    id = id,
                                    expectedDriverId = driverId,
                                    data = fresh,
                                )
                            }
                        }
                    }
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    private fun publishWidget(
        manager: AppWidgetManager,
        provider: ComponentName,
        store: WidgetFavoriteStore,
        scope: CoroutineScope,
        appContext: Context,
        id: Int,
        expectedDriverId: String?,
        data: FavoriteDriverMediumData?,
    ) {
        // Ids that are not bound to this provider, and widgets whose stored driver no longer
        // matches the expected one, are left untouched.
        val appWidgetInfo = manager.getAppWidgetInfo(id)
        if (appWidgetInfo?.provider != provider) return
        if (store.loadDriverId(id) != expectedDriverId) return
        // A render failure is logged for this widget only, and the loop in updateWidgets goes on
        // to the next id.
        runCatching {
            val isLocked = isLocked(context = appContext)
            val options = manager.getAppWidgetOptions(id)
            val preparedViews = render(appContext, id, options, data, isLocked)
            // Skip the update if the configuration or lock state changed while rendering.
            if (store.loadDriverId(id) == expectedDriverId && isLocked(appContext) == isLocked) {
                manager.updateAppWidget(id, preparedViews)
            }
        }.onFailure { throwable ->
            Log.e(TAG, "Failed to render driver timeline for widget $id", throwable)
        }
    }

    /**
     * On API 31 and up, three size-keyed layouts are supplied and the launcher picks one as the
     * widget resizes. On older versions, one size is derived from the option bundle.
     */
    internal fun render(
        context: Context,
        id: Int,
        options: Bundle,
        data: FavoriteDriverMediumData?,
        isLocked: Boolean,
    ): RemoteViews = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        RemoteViews(
            mapOf(
                SizeF(SMALL_WIDTH, SMALL_HEIGHT) to renderSize(
                    context,
                    id,
                    data,
                    WidgetPreviewSize.Small,
                    isLocked,
                ),
                SizeF(LARGE_WIDTH, SMALL_HEIGHT) to renderSize(
                    context,
                    id,
                    data,
                    WidgetPreviewSize.Medium,
                    isLocked,
                ),
                SizeF(LARGE_WIDTH, LARGE_HEIGHT) to renderSize(
                    context,
                    id,
                    data,
                    WidgetPreviewSize.Large,
                    isLocked,
                ),
            ),
        )
    } else {
        val isLandscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        val maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
        val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
        val maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
        // Landscape prefers the max width and portrait the min width, each falling back to the
        // other when it is zero. For example, portrait with min 250 and max 320 gives 250.
        val width = if (isLandscape && maxWidth > 0) maxWidth else minWidth.takeIf { it > 0 } ?: maxWidth
        // Height mirrors width: landscape uses the min height and portrait the max height.
        // Portrait with min 100 and max 180 gives 180, and with width 250 that selects Medium.
        val height = if (isLandscape && minHeight > 0) minHeight else maxHeight.takeIf { it > 0 } ?: minHeight
        renderSize(
            context = context,
            id = id,
            data = data,
            size = driverTimelineSize(width.toFloat(), height.toFloat()),
            isLocked = isLocked,
        )
    }

    /**
     * Picks the renderer and its root view id, then attaches the config click intent to that root.
     * With no data, standing is null, and totalRounds falls back to 24.
     */
    private fun renderSize(
        context: Context,
        id: Int,
        data: FavoriteDriverMediumData?,
        size: WidgetPreviewSize,
        isLocked: Boolean,
    ): RemoteViews = if (isLocked) {
        GridOneWidgetRemoteViews.renderSubscriptionGate(context = context, size = size)
    } else {
        val standing = data?.standing
        val totalRounds = data?.totalRounds ?: 24
        when (size) {
            WidgetPreviewSize.Small -> GridOneWidgetRemoteViews.renderFavoriteDriverSmall(context, standing) to R.id.favorite_driver_small_root
            WidgetPreviewSize.Medium -> GridOneWidgetRemoteViews.renderFavoriteDriverMedium(context, standing, data?.roundSources, totalRounds) to R.id.favorite_driver_medium_root
            WidgetPreviewSize.Large -> GridOneWidgetRemoteViews.renderDriverChartLarge(context, standing, data?.roundSources, totalRounds, data?.standings.orEmpty()) to R.id.driver_chart_large_root
        }.let { (views, rootId) -> views.also { it.setOnClickPendingIntent(rootId, widgetConfigPendingIntent(context, id)) } }
    }

    /**
     * All sizes check the lock against the same driverSmallWidgetItem item.
     */
    private fun isLocked(context: Context): Boolean = isLockedForCurrentMemberState(
        item = driverSmallWidgetItem(),
        context = context,
    )

    companion object {
        // The same action string is given to the scheduler and tested in onReceive, so scheduled
        // refreshes come back to this provider.
        private const val ACTION_REFRESH = "com.daltavan.f1.feature.widgets.DRIVER_TIMELINE_REFRESH"
        // These dp values serve both as the keys of the API 31 size map and as the breakpoints in
        // driverTimelineSize, so changing them moves both together.
        private const val SMALL_WIDTH = 110f
        private const val SMALL_HEIGHT = 110f
        private const val LARGE_WIDTH = 240f
        private const val LARGE_HEIGHT = 240f
        private const val TAG = "DriverTimelineWidget"

        // Large needs both sides at 240 or more, and Medium needs width 240 or more with height
        // 110 or more. For example, 240×240 is Large, 300×150 is Medium, and 200×300 is Small
        // because its width is below 240.
        internal fun driverTimelineSize(width: Float, height: Float): WidgetPreviewSize = when {
            width >= LARGE_WIDTH && height >= LARGE_HEIGHT -> WidgetPreviewSize.Large
            width >= LARGE_WIDTH && height >= SMALL_HEIGHT -> WidgetPreviewSize.Medium
            else -> WidgetPreviewSize.Small
        }

        // The scheduler sends ACTION_REFRESH to this provider, which then arrives in onReceive and
        // updates every instance with a fresh load.
        fun requestUpdate(context: Context) {
            WidgetAlarmScheduler.requestUpdate(context, DriverTimelineAppWidgetProvider::class.java, ACTION_REFRESH)
        }
    }
}
