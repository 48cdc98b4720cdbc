/*
 * Pairs one driver's track world point with its alpha value.
 */
package com.daltavan.f1.feature.livetiming

internal data class AnimatedTrackDriver(
    val point: TrackWorldPoint,
    val alpha: Float,
)
