/*
 * Maps a depth linearly onto 0..1 between min and max, clamped; min 2, max 6, depth 3 gives 0.25.
 */
package com.daltavan.f1.feature.livetiming

import kotlin.ranges.coerceIn

data class DepthRange(
    val min: Float,
    val max: Float,
) {
    fun normalized(depth: Float): Float {
        val span = max - min
        // A zero or inverted span returns 0.5 rather than dividing by zero.
        if (span <= 0f) return 0.5f
        return ((depth - min) / span).coerceIn(0f, 1f)
    }
}
