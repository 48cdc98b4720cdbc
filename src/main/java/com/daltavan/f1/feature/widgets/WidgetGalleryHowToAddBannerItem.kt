/*
 * Shows the how-to-add-widget banner; tapping it sets the shared showTutorialSheet state to true
 * so the tutorial sheet can open.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.daltavan.f1.feature.more.HowToAddWidgetBanner

class WidgetGalleryHowToAddBannerItem(
    private val showTutorialSheet: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        HowToAddWidgetBanner(onClick = remember { { showTutorialSheet.value = true } })
    }
}
