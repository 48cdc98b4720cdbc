/*
 * Shows the how-to-add banner in the widget gallery, with a tap raising the tutorial flag.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.daltavan.f1.feature.more.HowToAddWidgetBanner

/** How to add banner (opens the tutorial sheet) */
@Composable
internal fun LazyItemScope.HowToAddWidgetGalleryItem(
    showTutorialSheet: MutableState<Boolean>,
) {
    // This item only ever sets the flag to true; resetting it is left to the state's owner.
    HowToAddWidgetBanner(
    onClick = { showTutorialSheet.value = true }
    )
}
