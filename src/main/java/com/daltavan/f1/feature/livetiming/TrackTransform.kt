/*
 * Fits the track's world bounds inside the canvas at one uniform scale that keeps the aspect
 * ratio, leaves padding and centres the track; toScreen then maps each point with that scale and
 * offset.
 */
package com.daltavan.f1.feature.livetiming

import androidx.compose.ui.geometry.Offset
import kotlin.math.min

/** Maps world track coordinates into Compose canvas pixels. */
data class TrackTransform(
    val bounds: TrackWorldBounds,
    val viewWidth: Float,
    val viewHeight: Float,
    val paddingFraction: Float,
) {
    val scale: Float
    val offsetX: Float
    val offsetY: Float

    init {
        // A zero or negative extent falls back to 1, so the division below never divides by zero.
        val innerWidth = bounds.width.takeIf { it > 0f } ?: 1f
        val innerHeight = bounds.height.takeIf { it > 0f } ?: 1f
        // A paddingFraction of 0.1 gives 0.8. Values of 0.45 or more clamp to 0.1, and negative
        // values clamp to 1.
        val padScale = (1f - paddingFraction * 2f).coerceIn(0.1f, 1f)
        val fitScale = min(viewWidth / innerWidth, viewHeight / innerHeight) * padScale
        scale = fitScale
        offsetX = (viewWidth - innerWidth * fitScale) / 2f - bounds.minX * fitScale
        offsetY = (viewHeight - innerHeight * fitScale) / 2f - bounds.minY * fitScale
    }

    fun toScreen(point: TrackWorldPoint): Offset =
        Offset(
            x = point.x * scale + offsetX,
            y = point.y * scale + offsetY,
        )
}
