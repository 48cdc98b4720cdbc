/*
 * Wraps TimingPanel as a slot that takes only the compact flag and fills the available size with
 * the stored rows, cutoff position and session info.
 */
package com.daltavan.f1.feature.livetiming

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class TimingPanelSlot(
    private val rows: List<LiveTrack3DTimingRow>,
    private val cutoffPosition: Int?,
    private val info: LiveTrack3DSessionInfo,
) {
    @Composable
    operator fun invoke(compact: Boolean) {
        TimingPanel(
            rows = rows,
            cutoffPosition = cutoffPosition,
            isQualifying = info.isQualifying(),
            compact = compact,
            modifier = Modifier.fillMaxSize(),
        )
    }
}
