package com.daltavan.f1.feature.livetiming

/** A point of the track in world coordinates. */
data class TrackWorldPoint(
    val x: Float,
    val y: Float,
)
