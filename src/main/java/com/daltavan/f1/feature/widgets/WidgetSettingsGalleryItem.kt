/*
 * Places the widget settings banner in a lazy gallery list, passing the settings click straight
 * through with no state of its own.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Widget settings shortcut */
@Composable
internal fun LazyItemScope.WidgetSettingsGalleryItem(
    onWidgetSettingsClick: () -> Unit,
) {
    WidgetSettingsBanner(
        onWidgetSettingsClick = onWidgetSettingsClick
    )
}
