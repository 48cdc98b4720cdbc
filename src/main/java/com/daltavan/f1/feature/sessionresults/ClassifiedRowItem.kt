/*
 * Draws one classified race row as a SessionResultRow, reading the shared phase and expanded-id
 * state on each composition. Its tap handler is a ClassifiedRowExpand, so a tap changes the shared
 * expanded id only for classified rows, and only outside detail mode.
 */
package com.daltavan.f1.feature.sessionresults

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ClassifiedRowItem(
    private val items: List<RaceResultDisplayRow>,
    private val raceTotalLaps: Int,
    private val detailModeEnabled: Boolean,
    private val raceRows: List<RaceResultDisplayRow>,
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
        // Detail mode shows every row expanded; otherwise only the row whose stable id equals the
        // shared expanded id is open.
        val isExpanded =
            detailModeEnabled ||
                expandedResultId.value == row.result.stableId(index)

        // The divider checks against raceRows rather than items; with 20 race rows, index 19 gets
        // no divider.
        SessionResultRow(
            entry = row,
            phase = phase,
            showsCompletedLapsBesideBadge = true,
            raceTotalLaps = raceTotalLaps,
            isExpanded = isExpanded,
            showsDivider = index < raceRows.lastIndex,
            onToggleExpanded =
                remember(detailModeEnabled, row, index) {
                    // Keyed on mode, row and index, so the handler is rebuilt whenever any of them
                    // changes.
                    ClassifiedRowExpand(detailModeEnabled, row, index, expandedResultId)
                },
        )
    }
}
