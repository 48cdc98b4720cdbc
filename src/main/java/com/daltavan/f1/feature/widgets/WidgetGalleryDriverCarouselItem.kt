/*
 * Builds the driver entry of the widget gallery carousel. It hands WidgetGalleryCarouselCard a
 * localized title and description, eight fixed preview drawables, the caller's detail click
 * handler and the optional favorite driver standing.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.daltavan.f1.R
import com.daltavan.f1.data.repository.DriverStanding

class WidgetGalleryDriverCarouselItem(
    private val onDesktopWidgetDetailClick: (Int) -> Unit,
    private val favoriteDriver: DriverStanding?,
) {
    @Composable
    operator fun invoke() {
        WidgetGalleryCarouselCard(
            title = stringResource(R.string.widget_gallery_driver_title),
            description = stringResource(R.string.widget_gallery_driver_desc),
            previewResources =
                listOf(
                    R.drawable.widget_preview_driver_vip_flame_medium,
                    R.drawable.widget_preview_driver_vip_flame_small,
                    R.drawable.preview_driver_signature_small,
                    R.drawable.preview_driver_signature_medium,
                    R.drawable.widget_preview_driver_vip_2,
                    R.drawable.widget_preview_driver_vip_1,
                    R.drawable.widget_preview_driver_vip_4,
                    R.drawable.widget_preview_driver_vip_3,
                ),
            onDesktopWidgetDetailClick = onDesktopWidgetDetailClick,
            favoriteStanding = favoriteDriver,
        )
    }
}
