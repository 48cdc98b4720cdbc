package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private enum class LivingPalette(val accent: Color) {
    F1(Color(0xFFE63946)),
    RACE(Color(0xFF0DE1C1)),
    QUALI(Color(0xFF9C27B0))
}

data class LivingGalleryRace(
    val nameEn: String,
    val flagEmoji: String,
    val dimLine: String,
    val brightLine: String,
    val dimMillis: Long,
    val brightMillis: Long,
    val accent: Color
)

@Composable
private fun LivingPreviewBackdrop(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(
                Brush.linearGradient(
                    listOf(Color(0xFF1F232D), Color(0xFF101217))
                )
            )
    ) {
        // Offset pushes this blurred glow past the top-left edge; the parent's rounded clip cuts
        // off the overflow.
        Box(
            modifier = Modifier
                .size(140.dp)
                .offset(x = (-30).dp, y = (-20).dp)
                .blur(35.dp)
                .background(Color(0x2E3A7BFF), CircleShape)
        )
        // Same for the bottom-right glow, pushed 30dp right and 20dp down.
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .size(150.dp)
                .offset(x = 30.dp, y = 20.dp)
                .blur(40.dp)
                .background(Color(0x249B4DFF), CircleShape)
        )
        // Content comes last so it draws above both glows.
        Box(modifier = Modifier.fillMaxWidth().padding(8.dp)) { content() }
    }
}

@Composable
private fun AndroidLivingNotificationShell(color: Color, content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(158.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(Color(0xFF0B0D11))
            .border(0.75.dp, Color(0x1FFFFFFF), RoundedCornerShape(24.dp))
    ) {
        // Tint covers the top 64% of the 158dp shell (about 101dp), fading from the given color at
        // 35% alpha to transparent.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.64f)
                .background(Brush.verticalGradient(listOf(color.copy(alpha = 0.35f), Color.Transparent)))
        )
        // Drawn after the tint so content sits on top of it.
        content()
    }
}

/**
 * Returns the row as a RowScope lambda; the value is set monospaced whenever it holds any digit,
 * so "1:23.456" is monospaced and "Leader" is not.
 */
private fun compactRow(label: String, value: String): @Composable RowScope.() -> Unit = {
    val monospaced = value.any { it.isDigit() }
    LivingRow(label, value, 11.sp, valueMonospaced = monospaced)
}
