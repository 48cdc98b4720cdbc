/*
 * Builds the progress entry of the widget gallery carousel by passing localized text, two preview
 * drawables and the caller's detail click handler to WidgetGalleryCarouselCard.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.daltavan.f1.R

class WidgetGalleryProgressCarouselItem(
    private val onDesktopWidgetDetailClick: (Int) -> Unit,
) {
    @Composable
    operator fun invoke() {
        WidgetGalleryCarouselCard(
            title = stringResource(R.string.widget_gallery_progress_title),
            description = stringResource(R.string.widget_gallery_progress_desc),
            previewResources =
                listOf(
                    R.drawable.widget_preview_progress_vip_1,
                    R.drawable.widget_preview_progress_vip_2,
                ),
            onDesktopWidgetDetailClick = onDesktopWidgetDetailClick,
        )
    }
}
