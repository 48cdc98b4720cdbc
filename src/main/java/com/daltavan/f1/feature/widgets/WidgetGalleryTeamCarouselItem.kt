/*
 * Builds the team entry of the widget gallery carousel. It gives WidgetGalleryCarouselCard a
 * localized title and description, six preview drawables and the caller's detail click handler,
 * but no favorite standing.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.daltavan.f1.R

class WidgetGalleryTeamCarouselItem(
    private val onDesktopWidgetDetailClick: (Int) -> Unit,
) {
    @Composable
    operator fun invoke() {
        WidgetGalleryCarouselCard(
            title = stringResource(R.string.widget_gallery_team_title),
            description = stringResource(R.string.widget_gallery_team_desc),
            previewResources =
                listOf(
                    R.drawable.widget_preview_team_flame_medium,
                    R.drawable.widget_preview_team_flame_small,
                    R.drawable.widget_preview_team_vip_1,
                    R.drawable.widget_preview_team_vip_2,
                    R.drawable.widget_preview_team_vip_3,
                    R.drawable.widget_preview_team_vip_4,
                ),
            onDesktopWidgetDetailClick = onDesktopWidgetDetailClick,
        )
    }
}
