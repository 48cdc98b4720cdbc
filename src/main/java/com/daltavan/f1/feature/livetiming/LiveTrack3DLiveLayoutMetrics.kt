/*
 * Holds Dp widths for the text, track and table areas, and heights for the track and table.
 */
package com.daltavan.f1.feature.livetiming

import androidx.compose.ui.unit.Dp

internal data class LiveTrack3DLiveLayoutMetrics private constructor(
    val textWidth: Dp,
    val trackWidth: Dp,
    val trackHeight: Dp,
    val tableWidth: Dp,
    val tableHeight: Dp,
)
