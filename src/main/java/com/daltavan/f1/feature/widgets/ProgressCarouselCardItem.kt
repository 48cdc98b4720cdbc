/*
 * Renders the progress widget's gallery card as one lazy-list item, passing localized title and
 * description, two free preview images and the unchanged click callback to
 * WidgetGalleryCarouselCard.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.daltavan.f1.R

/**
 * 進度 Widget 的輪播預覽卡片。
 */
internal class ProgressCarouselCardItem(
    private val onDesktopWidgetDetailClick: (Int) -> Unit,
) {
    /**
     * Callable only with a LazyItemScope receiver, such as inside a lazy list item.
     */
    @Composable
    fun LazyItemScope.Item() {
        WidgetGalleryCarouselCard(
            title = stringResource(R.string.widget_gallery_progress_title),
            desc = stringResource(R.string.widget_gallery_progress_desc),
            drawables = listOf(
                R.drawable.widget_preview_progress_free_1,
                R.drawable.widget_preview_progress_free_2,
            ),
            onDesktopWidgetDetailClick = onDesktopWidgetDetailClick,
        )
    }
}
