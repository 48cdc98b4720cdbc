/*
 * Draws every placed small custom widget instance. For each id, it asks the shared
 * CustomWidgetStore for a SMALL composite bitmap, passing the current member access state, and
 * sanitizes it with CustomWidgetBitmapGenerator. It then fills a fresh RemoteViews with either the
 * image or a placeholder before pushing it to the host. Each instance opens its own configuration
 * on tap. Deleted instances have their config link cleared, and requestUpdate redraws all live
 * instances by broadcasting the standard update action to this provider.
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

class CustomWidgetSmallProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // Both the store and the member flag are fetched once, before the loop, so all ids in one
        // call share the same membership state.
        val store = CustomWidgetStore.getInstance(context)
        val isMember = GridOnePreferences.hasActiveMemberAccess(context)
        appWidgetIds.forEach { appWidgetId ->
            val bitmap = store.loadCompositeBitmapForWidget(
                appWidgetId,
                CustomWidgetSize.SMALL,
                isMember,
            )
            // When sanitizing yields null, the placeholder branch below is taken.
            val sanitized = CustomWidgetBitmapGenerator.sanitizeBitmap(bitmap)
            val views = RemoteViews(context.packageName, R.layout.gridone_widget_small_custom)
            // Each branch sets both visibilities, so placeholder and image are never shown
            // together.
            if (sanitized != null) {
                views.setViewVisibility(R.id.custom_widget_small_placeholder, android.view.View.GONE)
                views.setViewVisibility(R.id.custom_widget_small_image, android.view.View.VISIBLE)
                views.setImageViewBitmap(R.id.custom_widget_small_image, sanitized)
            } else {
                views.setViewVisibility(R.id.custom_widget_small_placeholder, android.view.View.VISIBLE)
                views.setViewVisibility(R.id.custom_widget_small_image, android.view.View.GONE)
            }
            // Tapping anywhere on the root view fires a pending intent built for this specific
            // appWidgetId.
            views.setOnClickPendingIntent(R.id.custom_widget_small_root, widgetConfigPendingIntent(context, appWidgetId))
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        val store = CustomWidgetStore.getInstance(context)
        // The store drops the config association of each removed id.
        appWidgetIds.forEach { store.clearWidgetConfigId(it) }
    }

    companion object {
        fun requestUpdate(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val appWidgetIds = manager.getAppWidgetIds(
                ComponentName(context, CustomWidgetSmallProvider::class.java),
            )
            // An empty id array means no instance exists, so no broadcast is sent.
            if (appWidgetIds.isEmpty()) return

            // Targeting this provider class explicitly restricts delivery to it, and onUpdate then
            // receives exactly the ids collected above.
            val intent = Intent(context, CustomWidgetSmallProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
            }
            context.sendBroadcast(intent)
        }
    }
}
