/*
 * Adds the tutorial section as a padded lazy-list row.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.DesktopWidgetTutorialItem(screenWidth: Dp) {
    DesktopWidgetTutorialSection(
        contentWidth = screenWidth - 32.dp,
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .padding(top = 38.dp)
    )
}
