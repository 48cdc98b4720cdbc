/*
 * Builds the favorite-driver flame widget as RemoteViews in small, medium and large sizes. render
 * loads the portrait once and has GridOneWidgetRemoteViews lay out each size. It then fills each
 * size's left and right flame ImageViews, as listed by flameViewIds, with the FlameWidgetAnimation
 * resource. responsiveWidgetViews chooses among the three sizes using the widget options.
 * renderPreview builds a single size with widget id 0. bindConfigurationClick makes taps open the
 * widget's configuration.
 */
package com.daltavan.f1.feature.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.widget.RemoteViews
import com.daltavan.f1.R
import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.design.DesignAssets

object DriverFlameWidgetRenderer {
    fun bindConfigurationClick(
        context: Context,
        appWidgetId: Int,
        views: RemoteViews,
        rootViewId: Int,
        flameBoxId: Int
    ) {
        // An invalid id has no widget to configure, so no click handlers are attached.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return
        val intent = widgetConfigPendingIntent(context, appWidgetId)
        // The root and the flame box share one intent, so a tap on either opens the same
        // configuration.
        views.setOnClickPendingIntent(rootViewId, intent)
        views.setOnClickPendingIntent(flameBoxId, intent)
        views.setContentDescription(flameBoxId, null)
    }

    fun render(
        context: Context,
        appWidgetId: Int,
        driver: DriverStanding?,
        standings: List<DriverStanding>,
        options: Bundle
    ): RemoteViews {
        // The portrait is loaded once and shared by the medium and large layouts; the small layout
        // is not given one here.
        val portrait = loadPortrait(context, driver)
        val flame = FlameWidgetAnimation.resource(context)
        return responsiveWidgetViews(
            options,
            GridOneWidgetRemoteViews.renderFavoriteDriverFlameSmall(context, appWidgetId, driver)
                .withFlames(WidgetPreviewSize.Small, flame),
            GridOneWidgetRemoteViews.renderFavoriteDriverFlameMedium(context, appWidgetId, driver, portraitBitmap = portrait)
                .withFlames(WidgetPreviewSize.Medium, flame),
            GridOneWidgetRemoteViews.renderFavoriteDriverFlameLarge(context, appWidgetId, driver, standings, portraitBitmap = portrait)
                .withFlames(WidgetPreviewSize.Large, flame)
        )
    }

    fun renderPreview(
        context: Context,
        size: WidgetPreviewSize,
        driver: DriverStanding?,
        standings: List<DriverStanding>
    ): RemoteViews {
        val views = when (size) {
            // Unlike render, the preview passes a portrait to the small layout as well.
            WidgetPreviewSize.Small -> GridOneWidgetRemoteViews.renderFavoriteDriverFlameSmall(context, 0, driver, portraitBitmap = loadPortrait(context, driver))
            WidgetPreviewSize.Medium -> GridOneWidgetRemoteViews.renderFavoriteDriverFlameMedium(context, 0, driver, portraitBitmap = loadPortrait(context, driver))
            WidgetPreviewSize.Large -> GridOneWidgetRemoteViews.renderFavoriteDriverFlameLarge(context, 0, driver, standings, portraitBitmap = loadPortrait(context, driver))
        }
        return views.withFlames(size, FlameWidgetAnimation.resource(context))
    }

    /**
     * Returns the left id first and the right id second for each size; withFlames relies on this
     * list to find the views it fills.
     */
    fun flameViewIds(size: WidgetPreviewSize): List<Int> {
        return when (size) {
            WidgetPreviewSize.Small -> listOf(R.id.favorite_driver_flame_small_flame_left, R.id.favorite_driver_flame_small_flame_right)
            WidgetPreviewSize.Medium -> listOf(R.id.favorite_driver_flame_medium_flame_left, R.id.favorite_driver_flame_medium_flame_right)
            WidgetPreviewSize.Large -> listOf(R.id.favorite_driver_flame_large_flame_left, R.id.favorite_driver_flame_large_flame_right)
        }
    }

    /**
     * Returns null when driverBaseResourceId finds no resource; no portrait bitmap is built in
     * that case.
     */
    private fun loadPortrait(
        context: Context,
        driver: DriverStanding?
    ) = DesignAssets.driverBaseResourceId(context, driver?.driverId, driver?.driverName)
        ?.let { favoriteDriverFlamePortrait(context, it) }

    private fun RemoteViews.withFlames(
        size: WidgetPreviewSize,
        source: Int
    ): RemoteViews {
        // Both flames get the same drawable; the difference between left and right comes from the
        // layout, not from this resource.
        flameViewIds(size).forEach { setImageViewResource(it, source) }
        // Returns the receiver so the call can be chained directly after a render call.
        return this
    }
}
