/*
 * Wraps WidgetSettingsBanner as a lazy-list item; being private, the class is visible only within
 * this file.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Widget 設定入口橫幅。
 */
private class WidgetSettingsBannerItem(
    private val onWidgetSettingsClick: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Item() {
        WidgetSettingsBanner(onWidgetSettingsClick = onWidgetSettingsClick)
    }
}
