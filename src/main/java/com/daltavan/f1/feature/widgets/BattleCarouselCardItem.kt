/*
 * Renders one lazy-list item: a gallery carousel card with fixed title, description and two
 * preview images, forwarding the click callback untouched.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.daltavan.f1.R

/**
 * 車隊對決 Widget 的輪播預覽卡片。
 */
internal class BattleCarouselCardItem(
    private val onDesktopWidgetDetailClick: (Int) -> Unit,
) {
    /**
     * Member extension on LazyItemScope: callable only where both this instance and a lazy item
     * scope are receivers.
     */
    @Composable
    fun LazyItemScope.Item() {
        WidgetGalleryCarouselCard(
            title = stringResource(R.string.widget_gallery_battle_title),
            desc = stringResource(R.string.widget_gallery_battle_desc),
            drawables = listOf(
                R.drawable.widget_preview_team_battle_vip_1,
                R.drawable.widget_preview_team_battle_helmet_vip_1,
            ),
            onDesktopWidgetDetailClick = onDesktopWidgetDetailClick,
        )
    }
}
