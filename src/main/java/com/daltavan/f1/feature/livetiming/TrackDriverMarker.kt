/*
 * Groups a live-timing driver with its avatar image and surface color into one track marker value.
 */
package com.daltavan.f1.feature.livetiming

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import com.daltavan.f1.data.remote.LiveTimingDriver

internal data class TrackDriverMarker(
    val driver: LiveTimingDriver,
    val avatar: ImageBitmap,
    val surfaceColor: Color,
)
