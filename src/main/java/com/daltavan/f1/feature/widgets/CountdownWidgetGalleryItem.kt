/*
 * Adds the countdown entry to a lazy widget gallery list by handing localized title and
 * description strings and two countdown preview images to the shared carousel card.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.daltavan.f1.R

/** Countdown widgets */
@Composable
internal fun LazyItemScope.CountdownWidgetGalleryItem(
    onDesktopWidgetDetailClick: (Int) -> Unit,
) {
    // The detail-click callback is passed through unchanged, so the card alone decides which Int
    // it reports.
    WidgetGalleryCarouselCard(
    title = stringResource(R.string.widget_gallery_countdown_title),
    description = stringResource(R.string.widget_gallery_countdown_desc),
    drawables = listOf(
        R.drawable.widget_preview_countdown_vip_1,
        R.drawable.widget_preview_countdown_vip_2,
    ),
    onDesktopWidgetDetailClick = onDesktopWidgetDetailClick
    )
}
