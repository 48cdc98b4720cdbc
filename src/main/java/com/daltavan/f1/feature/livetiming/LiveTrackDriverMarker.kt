package com.daltavan.f1.feature.livetiming

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import com.daltavan.f1.data.remote.LiveTimingDriver

/**
 * One driver on the live track with the avatar bitmap and surface colour its marker is drawn with.
 */
internal data class LiveTrackDriverMarker(
    val driver: LiveTimingDriver,
    val avatar: ImageBitmap,
    val surfaceColor: Color,
)
