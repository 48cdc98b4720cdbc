package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.daltavan.f1.data.remote.LiveTimingDriver
import com.daltavan.f1.notification.LiveTimingMirrorRenderer
import kotlin.math.roundToInt

// Draws a row of rounded segments, filled in the given color up to the progress fraction.
@Composable
private fun SegmentedRaceBarCanvas(
    progress: Float,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        val p = progress.coerceIn(0f, 1f)
        val segments = 55
        // Rounds to the nearest segment, so progress 0.5 fills 28 of 55.
        val filledSegments = (p * segments).roundToInt().coerceIn(0, segments)
        // The gap is 45% of the width per gap slot, capped at 3.6px. A 300px bar gives about
        // 2.5px, and a 600px bar is capped at 3.6px.
        val gap = (size.width / (segments - 1).toFloat() * 0.45f).coerceAtMost(3.6f)
        // Segments share the width left after the gaps. The 1px floor keeps them visible on very
        // narrow canvases, even if they then overrun the width.
        val segmentWidth = ((size.width - gap * (segments - 1)) / segments.toFloat()).coerceAtLeast(1f)
        val radius = CornerRadius(size.height / 2f, size.height / 2f)
        val emptyColor = Color(0x1FFFFFFF)

        repeat(segments) { index ->
            val left = index * (segmentWidth + gap)
            drawRoundRect(
                color = if (index < filledSegments) color else emptyColor,
                topLeft = Offset(left, 0f),
                size = Size(segmentWidth, size.height),
                cornerRadius = radius,
            )
        }
    }
}

@Composable
private fun LivingDriverAvatarImage(
    driver: LiveTimingDriver,
    size: Dp,
    highlighted: Boolean,
    ringWidth: Dp = 14.dp,
) {
    val context = LocalContext.current
    // Re-rendered only when one of these keys changes. Other driver fields, such as position,
    // reuse the cached bitmap.
    val bitmap = remember(driver.tla, driver.tyreCompound, size, highlighted, ringWidth) {
        LiveTimingMirrorRenderer.renderDriverAvatarBitmap(
            context = context,
            driver = driver,
            size = size,
            isSelected = highlighted,
            ringStrokePx = ringWidth,
        ).asImageBitmap()
    }

    Image(
        bitmap = bitmap,
        contentDescription = driver.tla,
        contentScale = ContentScale.Fit,
        modifier = Modifier.size(size),
    )
}

/**
 * The one best value fills both lastLap and bestLap, and gap becomes delta.
 */
private fun sampleDriver(
    position: Int,
    racingNumber: String,
    tla: String,
    fullName: String,
    team: String,
    teamColour: String,
    tyreCompound: String,
    best: String = "",
    gap: String = "",
) = LiveTimingDriver(
    position = position,
    racingNumber = racingNumber,
    tla = tla,
    fullName = fullName,
    team = team,
    teamColour = teamColour,
    lastLap = best,
    bestLap = best,
    delta = gap,
    tyreCompound = tyreCompound,
)

private fun noPadTextStyle(): TextStyle {
    return TextStyle(
        platformStyle = PlatformTextStyle(
            includeFontPadding = false,
        ),
    )
}

/**
 * Tabular figures give digits equal width, so changing times don't shift sideways.
 */
private fun tabularNumberStyle(): TextStyle {
    return TextStyle(
        fontFeatureSettings = "tnum",
        platformStyle = PlatformTextStyle(
            includeFontPadding = false,
        ),
    )
}
