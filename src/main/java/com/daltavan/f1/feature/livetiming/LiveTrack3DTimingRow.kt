/*
 * Pairs a driver with places gained since the previous rebuild, or null when unseen.
 */
package com.daltavan.f1.feature.livetiming

import com.daltavan.f1.data.remote.LiveTimingDriver

data class LiveTrack3DTimingRow(
    val driver: LiveTimingDriver,
    val positionDelta: Int? = null,
)
