/*
 * Supplies a lazy list item that shows the starting-grid entry button; a tap passes the stored
 * race session and detail summary to onViewStartingGrid.
 */
package com.daltavan.f1.feature.racedetail

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.daltavan.f1.data.repository.RaceDetailSummary
import com.daltavan.f1.data.repository.SessionSummary

/** Starting-grid entry button. Row body is [StartingGridEntryButton]. */
internal class StartingGridItem(
    private val onViewStartingGrid: (SessionSummary, RaceDetailSummary) -> Unit,
    private val raceSession: SessionSummary,
    private val detail: RaceDetailSummary,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Padding is 16dp at start and end and 24dp on top, with none at the bottom.
        StartingGridEntryButton(
            modifier = Modifier.padding(start = 16.dp, top = 24.dp, end = 16.dp),
            onClick = { onViewStartingGrid(raceSession, detail) },
        )
    }
}
