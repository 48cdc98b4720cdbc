package com.daltavan.f1.feature.livetiming

/**
 * A track point rotated and projected before scaling and offsets.
 */
internal data class RawProjectedPoint(
    val point: TrackPoint3D,
    val x: Float,
    val y: Float,
    val depth: Float,
)
