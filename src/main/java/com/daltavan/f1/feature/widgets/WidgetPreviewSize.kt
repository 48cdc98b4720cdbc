package com.daltavan.f1.feature.widgets

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Widget sizes in the gallery; width and height are half the 164 / 349x164 / 349x365 dp design
 * canvases the renderers draw on.
 */
enum class WidgetPreviewSize(val width: Dp, val height: Dp) {
    Small(82.dp, 82.dp),
    Medium(174.5.dp, 82.dp),
    Large(174.5.dp, 182.5.dp),
}
