package com.daltavan.f1.design

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.scale
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.sin

/**
 * Positions and radii are fractions of the canvas; the primary field takes the theme's mid colour,
 * the others its glow.
 */
private val circuitLightFields = listOf(
    CircuitLightField(x = 0.82f, y = 0.12f, rx = 0.75f, ry = 0.55f, strength = 1f, primary = true),
    CircuitLightField(x = 0.12f, y = 0.38f, rx = 0.6f, ry = 0.45f, strength = 0.8f),
    CircuitLightField(x = 0.55f, y = 0.85f, rx = 0.7f, ry = 0.4f, strength = 0.6f),
)

private const val FRAME_INTERVAL_MILLIS = 33L

/**
 * The circuit's light fields over its deep colour. The fields drift slowly while [animate] is set
 * and the host is resumed; otherwise they hold still.
 */
@Composable
fun CircuitLightingBackground(
    theme: CircuitHeroTheme,
    modifier: Modifier = Modifier,
    animate: Boolean = true,
) {
    val motionActive = rememberCircuitMotionActive(animate)
    var time by remember { mutableFloatStateOf(0f) }
    LaunchedEffect(motionActive) {
        if (!motionActive) return@LaunchedEffect
        // Resumes from the time already shown, so a pause never jumps the fields.
        val start = withFrameNanos { it } - (time * 1_000_000_000L).toLong()
        while (true) {
            withFrameNanos { time = (it - start) / 1_000_000_000f }
            // The drift is slow: about 30 frames a second are enough.
            delay(FRAME_INTERVAL_MILLIS)
        }
    }

    Canvas(modifier = modifier) {
        drawRect(theme.deep)
        circuitLightFields.forEachIndexed { index, field ->
            val drift = if (index % 2 == 0) sin(time * 0.35f + index) else cos(time * 0.3f + index)
            val center = Offset(size.width * (field.x + 0.05f * drift), size.height * (field.y + 0.04f * drift))
            val radius = size.height * field.ry
            val color = if (field.primary) theme.mid else theme.glow
            // A circle stretched sideways gives the field its rx:ry ellipse.
            scale(scaleX = (size.width * field.rx) / radius.coerceAtLeast(1f), scaleY = 1f, pivot = center) {
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(color.copy(alpha = color.alpha * field.strength), Color.Transparent),
                        center = center,
                        radius = radius.coerceAtLeast(1f),
                    ),
                    radius = radius.coerceAtLeast(1f),
                    center = center,
                )
            }
        }
    }
}
