/*
 * Pairs a driver marker with its projected point on the track.
 */
package com.daltavan.f1.feature.livetiming

internal data class DriverDrawEntry(
    val marker: LiveTrackDriverMarker,
    val onTrack: ProjectedTrackPoint,
)
