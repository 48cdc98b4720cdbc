/*
 * Draws every placed medium custom widget instance. For each id, it loads a MEDIUM composite
 * bitmap from the shared CustomWidgetStore, passing along whether member access is active, and
 * runs the result through CustomWidgetBitmapGenerator.sanitizeBitmap. It then shows either that
 * image or a placeholder in a fresh RemoteViews and hands it to the widget host. Each instance
 * opens its own configuration when tapped. Deleting instances clears their stored config link, and
 * requestUpdate lets other code redraw all live instances by broadcasting the standard update
 * action back to this provider.
 */
package com.daltavan.f1.feature.widgets.custom

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import com.daltavan.f1.R
import com.daltavan.f1.feature.widgets.widgetConfigPendingIntent
import com.daltavan.f1.util.GridOnePreferences

class CustomWidgetMediumProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // The store and member flag are read once, before the loop, so every id in this batch is
        // rendered with the same membership state.
        val store = CustomWidgetStore.getInstance(context)
        val isMember = GridOnePreferences.hasActiveMemberAccess(context)
        appWidgetIds.forEach { appWidgetId ->
            val bitmap = store.loadCompositeBitmapForWidget(
                appWidgetId,
                CustomWidgetSize.MEDIUM,
                isMember,
            )
            // A null result here, whatever its cause, selects the placeholder branch below.
            val sanitized = CustomWidgetBitmapGenerator.sanitizeBitmap(bitmap)
            val views = RemoteViews(context.packageName, R.layout.gridone_widget_medium_custom)
            // Both views get an explicit visibility in each branch, so exactly one of placeholder
            // and image shows.
            if (sanitized != null) {
                views.setViewVisibility(R.id.custom_widget_medium_placeholder, android.view.View.GONE)
                views.setViewVisibility(R.id.custom_widget_medium_image, android.view.View.VISIBLE)
                views.setImageViewBitmap(R.id.custom_widget_medium_image, sanitized)
            } else {
                views.setViewVisibility(R.id.custom_widget_medium_placeholder, android.view.View.VISIBLE)
                views.setViewVisibility(R.id.custom_widget_medium_image, android.view.View.GONE)
            }
            // The click target is the root view, and each pending intent carries this instance's
            // appWidgetId.
            views.setOnClickPendingIntent(R.id.custom_widget_medium_root, widgetConfigPendingIntent(context, appWidgetId))
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        val store = CustomWidgetStore.getInstance(context)
        // Every removed id has its config association cleared in the store.
        appWidgetIds.forEach { store.clearWidgetConfigId(it) }
    }

    companion object {
        fun requestUpdate(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val appWidgetIds = manager.getAppWidgetIds(
                ComponentName(context, CustomWidgetMediumProvider::class.java),
            )
            // With no placed instances, nothing is broadcast.
            if (appWidgetIds.isEmpty()) return

            // The explicit component means only this provider receives the update, and onUpdate
            // gets exactly the ids found above.
            val intent = Intent(context, CustomWidgetMediumProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
            }
            context.sendBroadcast(intent)
        }
    }
}
