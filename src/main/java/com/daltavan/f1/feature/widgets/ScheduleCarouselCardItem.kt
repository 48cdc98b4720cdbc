/*
 * Produces the schedule widget's carousel card for a lazy list, using fixed string and drawable
 * resources and handing the click callback to the shared card composable unchanged.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.daltavan.f1.R

/**
 * 賽程 Widget 的輪播預覽卡片。
 */
internal class ScheduleCarouselCardItem(
    private val onDesktopWidgetDetailClick: (Int) -> Unit,
) {
    @Composable
    fun LazyItemScope.Item() {
        // stringResource resolves during composition, so the text follows the current
        // configuration's locale.
        WidgetGalleryCarouselCard(
            title = stringResource(R.string.widget_gallery_schedule_title),
            desc = stringResource(R.string.widget_gallery_schedule_desc),
            drawables = listOf(
                R.drawable.widget_preview_schedule_free_1,
                R.drawable.widget_preview_schedule_free_2,
            ),
            onDesktopWidgetDetailClick = onDesktopWidgetDetailClick,
        )
    }
}
