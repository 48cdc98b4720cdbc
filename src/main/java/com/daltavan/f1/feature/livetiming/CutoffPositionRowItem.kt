/*
 * Renders one elimination row in a lazy list item from the cutoff position and the visible rows.
 */
package com.daltavan.f1.feature.livetiming

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CutoffPositionRowItem(
    private val cutoffPosition: Int?,
    private val visibleRows: List<LiveTrack3DTimingRow>,
) {
    context(_: LazyItemScope)
    @Composable
    operator fun invoke() {
        // A null cutoff, an empty row list or a missing driver position each fall back to 0.
        EliminationRow(
            position = cutoffPosition ?: 0,
            eliminatedCount = visibleRows.lastOrNull()?.driver?.position ?: 0,
        )
    }
}
