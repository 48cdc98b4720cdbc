/*
 * Sends RemoteViews to home-screen widgets, choosing a small, medium or large layout by widget
 * size and logging update failures instead of throwing. updateThemeGates runs on the main
 * dispatcher and reads member access once. It sends gated widgets a subscription-gate view through
 * responsiveWidgetViews and safeUpdateAppWidget, and returns the other IDs for the caller to
 * render.
 */
package com.daltavan.f1.feature.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.SizeF
import android.widget.RemoteViews

import com.daltavan.f1.util.GridOnePreferences

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.util.concurrent.CancellationException

// Shows the subscription gate on widgets whose theme needs membership and returns the IDs
// of the existing widgets that were left ungated.
internal suspend fun AppWidgetManager.updateThemeGates(
    context: Context,
    widgetIds: IntArray,
    supportsLarge: Boolean = true,
    requiresMembership: (Int) -> Boolean,
): List<Int> = withContext(Dispatchers.Main.immediate) {
    // Read once, so every widget in the batch is judged against the same access state.
    val hasMemberAccess = GridOnePreferences.hasActiveMemberAccess(context)
    // Lazy, so gate views are built only when the first gated widget needs them and are then
    // reused for the rest.
    val small by lazy {
        GridOneWidgetRemoteViews.renderSubscriptionGate(context, WidgetPreviewSize.Small)
    }
    val medium by lazy {
        GridOneWidgetRemoteViews.renderSubscriptionGate(context, WidgetPreviewSize.Medium)
    }
    val large by lazy {
        // Null when large is unsupported, so responsiveWidgetViews leaves out the 240x240 entry.
        if (supportsLarge) GridOneWidgetRemoteViews.renderSubscriptionGate(context, WidgetPreviewSize.Large) else null
    }
    widgetIds.filterNot { appWidgetId ->
        if (getAppWidgetInfo(appWidgetId) == null) return@filterNot true
        if (!shouldGateWidgetTheme(requiresMembership(appWidgetId), hasMemberAccess)) return@filterNot false
        safeUpdateAppWidget(
            appWidgetId,
            responsiveWidgetViews(getAppWidgetOptions(appWidgetId), small, medium, large),
        )
        // Gated widgets are left out of the returned list.
        true
    }
}

fun responsiveWidgetViews(
    options: Bundle,
    small: RemoteViews?,
    medium: RemoteViews,
    large: RemoteViews? = null,
): RemoteViews {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // On Android 12 and later, the launcher picks the entry whose dp size fits the widget.
        RemoteViews(
            buildMap {
                small?.let { put(SizeF(110f, 110f), it) }
                put(SizeF(240f, 110f), medium)
                large?.let { put(SizeF(240f, 240f), it) }
            },
        )
    } else {
        val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        // If no max is given, it falls back to the min.
        val maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, minWidth)
        val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
        val maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, minHeight)

        // Picks the largest available layout that fits the given size in dp.
        fun layoutFor(width: Int, height: Int): RemoteViews = when {
            // For example, 250x250 gives large, 250x200 gives medium, and 200x300 gives small if
            // present, else medium.
            large != null && width >= 240 && height >= 240 -> large
            width >= 240 && height >= 110 -> medium
            small != null -> small
            else -> medium
        }

        // Portrait pairs the narrow width with the tall height, and landscape the wide width with
        // the short height.
        val portrait = layoutFor(minWidth, maxHeight)
        val landscape = layoutFor(maxWidth, minHeight)
        // Identity check: if both orientations choose the same layout, it is returned on its own.
        if (portrait === landscape) {
            portrait
        } else {
            RemoteViews(landscape, portrait)
        }
    }
}

internal fun AppWidgetManager.safeUpdateAppWidget(appWidgetId: Int, views: RemoteViews) {
    // Catching here keeps one failed update from aborting the loop over the other widget IDs.
    runCatching {
        updateAppWidget(appWidgetId, views)
    }.onFailure { error ->
        if (error is CancellationException) throw error
        Log.e(CONSOLIDATED_WIDGET_TAG, "Failed to update widget $appWidgetId", error)
    }
}

private const val CONSOLIDATED_WIDGET_TAG = "GridOneConsolidatedWidget"
