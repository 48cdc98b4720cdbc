/*
 * Renders the timing row at a lazy list index, and puts an elimination row just above it when the
 * index equals the cutoff index.
 */
package com.daltavan.f1.feature.livetiming

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CutoffTimingRowItem(
    private val cutoffIndex: Int?,
    private val cutoffPosition: Int?,
    private val visibleRows: List<LiveTrack3DTimingRow>,
    private val compact: Boolean,
) {
    context(_: LazyItemScope)
    @Composable
    operator fun invoke(index: Int) {
        // A null cutoffIndex never matches, so no elimination row appears.
        if (index == cutoffIndex) {
            EliminationRow(
                position = cutoffPosition ?: 0,
                eliminatedCount = visibleRows.lastOrNull()?.driver?.position ?: 0,
            )
        }
        // The index must lie within visibleRows.
        TimingRow(row = visibleRows[index], compact = compact)
    }
}
