/*
 * Adds the schedule entry to a lazy widget gallery list, passing localized text and six schedule
 * preview images to the shared carousel card.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.daltavan.f1.R

/** Schedule widgets: native widget preview */
@Composable
internal fun LazyItemScope.ScheduleWidgetGalleryItem(
    onDesktopWidgetDetailClick: (Int) -> Unit,
) {
    // The previews are listed in the order 2, 1, 4, 3, 5, 6, and the card receives them in exactly
    // that order, so reordering the list changes which image comes first.
    WidgetGalleryCarouselCard(
    title = stringResource(R.string.widget_gallery_schedule_title),
    description = stringResource(R.string.widget_gallery_schedule_desc),
    drawables = listOf(
        R.drawable.widget_preview_schedule_vip_2,
        R.drawable.widget_preview_schedule_vip_1,
        R.drawable.widget_preview_schedule_vip_4,
        R.drawable.widget_preview_schedule_vip_3,
        R.drawable.widget_preview_schedule_vip_5,
        R.drawable.widget_preview_schedule_vip_6,
    ),
    onDesktopWidgetDetailClick = onDesktopWidgetDetailClick
    )
}
