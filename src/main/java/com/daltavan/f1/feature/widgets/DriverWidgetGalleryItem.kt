/*
 * Adds the driver entry to a lazy widget gallery list, giving the shared carousel card its
 * localized text and two driver preview images.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.daltavan.f1.R

/** Driver widgets */
@Composable
internal fun LazyItemScope.DriverWidgetGalleryItem(
    onDesktopWidgetDetailClick: (Int) -> Unit,
) {
    // The carousel receives the previews in list order, first image first.
    WidgetGalleryCarouselCard(
    title = stringResource(R.string.widget_gallery_driver_title),
    description = stringResource(R.string.widget_gallery_driver_desc),
    drawables = listOf(
        R.drawable.widget_preview_driver_free_1,
        R.drawable.widget_preview_driver_free_2,
    ),
    onDesktopWidgetDetailClick = onDesktopWidgetDetailClick
    )
}
