package com.daltavan.f1.feature.livetiming

import androidx.compose.ui.geometry.Offset

/**
 * A track point with its position in view pixels, its unscaled projection and its depth.
 */
internal data class ProjectedTrackPoint(
    val point: TrackPoint3D,
    val position: Offset,
    val rawPosition: Offset,
    val depth: Float,
)
