/*
 * Draws one compact result row as a SessionResultRow, sharing the phase and expanded-id state with
 * the other list items. Unlike the classified variant, it shows no lap count beside the badge, and
 * its RowExpand handler toggles rows of any status, still only outside detail mode.
 */
package com.daltavan.f1.feature.sessionresults

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CompactRowItem(
    private val items: List<RaceResultDisplayRow>,
    private val detailModeEnabled: Boolean,
    private val compactRows: List<RaceResultDisplayRow>,
    private val selectedPhase: MutableState<SessionResultsPhase>,
    private val expandedResultId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        val row = items[index]
        val phase = selectedPhase.value
        // In detail mode every row is expanded, whatever the shared expanded id holds.
        val isExpanded =
            detailModeEnabled ||
                expandedResultId.value == row.result.stableId(index)

        // Passing 0 total laps goes with hiding the completed-laps figure beside the badge.
        SessionResultRow(
            entry = row,
            phase = phase,
            showsCompletedLapsBesideBadge = false,
            raceTotalLaps = 0,
            isExpanded = isExpanded,
            showsDivider = index < compactRows.lastIndex,
            onToggleExpanded =
                remember(detailModeEnabled, row, index) {
                    // Rebuilt only when detail mode, row or index changes.
                    RowExpand(detailModeEnabled, row, index, expandedResultId)
                },
        )
    }
}
