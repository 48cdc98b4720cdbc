/*
 * Adds the team entry to a lazy widget gallery list, giving the shared carousel card its localized
 * text and two team preview images.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.daltavan.f1.R

/** Team widgets */
@Composable
internal fun LazyItemScope.TeamWidgetGalleryItem(
    onDesktopWidgetDetailClick: (Int) -> Unit,
) {
    // Detail clicks are forwarded as-is to the caller's handler.
    WidgetGalleryCarouselCard(
    title = stringResource(R.string.widget_gallery_team_title),
    description = stringResource(R.string.widget_gallery_team_desc),
    drawables = listOf(
        R.drawable.widget_preview_team_free_1,
        R.drawable.widget_preview_team_free_2,
    ),
    onDesktopWidgetDetailClick = onDesktopWidgetDetailClick
    )
}
