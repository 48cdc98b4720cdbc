package com.daltavan.f1.feature.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import com.daltavan.f1.util.GridOnePreferences

/**
 * True when the item needs membership and the current user has no active member access.
 */
fun isLockedForCurrentMemberState(item: WidgetPreviewItem, context: Context): Boolean =
    item.shouldGateForMembership(GridOnePreferences.hasActiveMemberAccess(context))

/**
 * Draws the subscription gate on every id and returns true when the item is locked for the
 * current user; returns false and draws nothing otherwise.
 */
fun updateLockedWidgetsIfNeeded(
    appWidgetManager: AppWidgetManager,
    context: Context,
    appWidgetIds: IntArray,
    item: WidgetPreviewItem,
): Boolean {
    if (!isLockedForCurrentMemberState(item, context)) return false
    appWidgetIds.forEach { appWidgetId ->
        appWidgetManager.updateAppWidget(appWidgetId, GridOneWidgetRemoteViews.renderSubscriptionGate(context, item.size))
    }
    return true
}

/**
 * Membership is read again at update time, so content rendered after a slow load never
 * replaces the gate of a user who is no longer a member.
 */
fun updateWidgetRespectingMembership(
    appWidgetManager: AppWidgetManager,
    context: Context,
    appWidgetId: Int,
    item: WidgetPreviewItem,
    buildViews: () -> RemoteViews,
) {
    val views = if (isLockedForCurrentMemberState(item, context)) {
        GridOneWidgetRemoteViews.renderSubscriptionGate(context, item.size)
    } else {
        buildViews()
    }
    appWidgetManager.updateAppWidget(appWidgetId, views)
}

/**
 * Opens the widget configuration for this widget id; the id is the request code and the data
 * uri, so each widget keeps its own PendingIntent.
 */
fun widgetConfigPendingIntent(context: Context, appWidgetId: Int): PendingIntent {
    // By name, as WidgetConfigActivity itself resolves providers.
    val intent = Intent().setClassName(context, "com.daltavan.f1.feature.widgets.config.WidgetConfigActivity").apply {
        putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        data = Uri.parse("gridone://widget/config/$appWidgetId")
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    return PendingIntent.getActivity(
        context,
        appWidgetId,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
}
