/*
 * Holds a glow's size and its center point.
 */
package com.daltavan.f1.feature.livetiming

internal data class LiveTrack3DGlowGeometry(
    val width: Float,
    val height: Float,
    val centerX: Float,
    val centerY: Float,
) {
    /**
     * Center plus half the height.
     */
    val bottom: Float
        get() = centerY + height / 2f
}
