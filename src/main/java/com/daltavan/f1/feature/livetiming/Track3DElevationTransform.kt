package com.daltavan.f1.feature.livetiming

/**
 * Rescales track elevations so the outline's lowest point sits at 0 and its elevation range spans
 * targetWorldSpan. A flat outline (severity 0 or less) maps every point to 0.
 */
internal data class Track3DElevationTransform(
    val minimumElevation: Float,
    val severity: Float,
    val targetWorldSpan: Float,
) {
    fun elevation(z: Float): Float =
        if (severity > 0f) (z - minimumElevation) / severity * targetWorldSpan else 0f
}
