/*
 * Models custom widget list entries: a card wrapping a config, or add and lock entries that carry
 * only a widget size.
 */
package com.daltavan.f1.feature.widgets

import com.daltavan.f1.feature.widgets.custom.CustomWidgetConfig
import com.daltavan.f1.feature.widgets.custom.CustomWidgetSize

private sealed class CustomItem {
    data class Card(val config: CustomWidgetConfig) : CustomItem()
    data class Add(val size: CustomWidgetSize) : CustomItem()
    data class Lock(val size: CustomWidgetSize) : CustomItem()
}
