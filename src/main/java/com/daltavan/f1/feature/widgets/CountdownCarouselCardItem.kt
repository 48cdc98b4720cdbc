/*
 * Renders one lazy-list item showing the countdown widget's gallery card, built from two string
 * resources and two free preview drawables, with the click callback passed straight through.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.daltavan.f1.R

/**
 * 比賽倒數 Widget 的輪播預覽卡片。
 */
internal class CountdownCarouselCardItem(
    private val onDesktopWidgetDetailClick: (Int) -> Unit,
) {
    /**
     * Being a LazyItemScope extension, it runs only inside a lazy list item block.
     */
    @Composable
    fun LazyItemScope.Item() {
        WidgetGalleryCarouselCard(
            title = stringResource(R.string.widget_gallery_countdown_title),
            desc = stringResource(R.string.widget_gallery_countdown_desc),
            drawables = listOf(
                R.drawable.widget_preview_countdown_free_1,
                R.drawable.widget_preview_countdown_free_2,
            ),
            onDesktopWidgetDetailClick = onDesktopWidgetDetailClick,
        )
    }
}
