/*
 * Adds the news entry to a lazy widget gallery list, giving the shared carousel card its localized
 * text and two news preview images.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.daltavan.f1.R

/** News widgets */
@Composable
internal fun LazyItemScope.NewsWidgetGalleryItem(
    onDesktopWidgetDetailClick: (Int) -> Unit,
) {
    // The click callback is forwarded untouched; this item keeps no state.
    WidgetGalleryCarouselCard(
    title = stringResource(R.string.widget_gallery_news_title),
    description = stringResource(R.string.widget_gallery_news_desc),
    drawables = listOf(
        R.drawable.widget_preview_news_free_1,
        R.drawable.widget_preview_news_free_2,
    ),
    onDesktopWidgetDetailClick = onDesktopWidgetDetailClick
    )
}
