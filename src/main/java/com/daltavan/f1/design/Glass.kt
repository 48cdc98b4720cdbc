/*
 * Draws a rounded, translucent panel with a thin outline and lays out its content in a Box
 * anchored to the top start.
 */
package com.daltavan.f1.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Defaults give a black fill at 38% alpha, a white outline at 12% alpha and 20 dp corners.
 */
@Composable
fun GlassSurface(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 20.dp,
    color: Color = Color.Black.copy(alpha = 0.38f),
    borderColor: Color = Color.White.copy(alpha = 0.12f),
    content: @Composable BoxScope.() -> Unit,
) {
    // The same shape is passed to border so the 0.6 dp outline follows the clipped corners.
    val shape = RoundedCornerShape(cornerRadius)
    // Clip first so the background and content follow the rounded shape.
    Box(
        modifier
            .clip(shape)
            .background(color)
            .border(BorderStroke(0.6.dp, borderColor), shape),
        contentAlignment = Alignment.TopStart,
        content = content,
    )
}
