package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** What the mock-up gives its content: the size shown and the width of the widget in it. */
internal class WidgetPhoneMockupScope(
    val selectedSize: WidgetPreviewSize,
    val cardWidth: Dp,
)

/**
 * A phone home screen widgetWidth wide with the widget on it at the selected size: Medium and
 * Large span the screen between its margins, Small takes its share of that width.
 */
@Composable
internal fun WidgetPhoneMockupContainer(
    widgetWidth: Dp,
    selectedSize: WidgetPreviewSize,
    content: @Composable WidgetPhoneMockupScope.() -> Unit,
) {
    val margin = 20.dp
    val cardWidth = (widgetWidth - margin * 2) * (selectedSize.width / WidgetPreviewSize.Medium.width)
    val cardHeight = cardWidth * (selectedSize.height / selectedSize.width)
    Box(
        Modifier
            .padding(vertical = 16.dp)
            .width(widgetWidth)
            .clip(RoundedCornerShape(36.dp))
            .background(Brush.verticalGradient(listOf(Color(0xFF2B3040), Color(0xFF101217))))
            .border(4.dp, Color(0xFF2C2C2E), RoundedCornerShape(36.dp))
            .padding(horizontal = margin, vertical = 48.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Fixed constraints, so the preview scales to the card instead of keeping its own size.
        Box(Modifier.size(cardWidth, cardHeight), propagateMinConstraints = true) {
            WidgetPhoneMockupScope(selectedSize, cardWidth).content()
        }
    }
}
