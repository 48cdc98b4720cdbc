/*
 * Renders the driver row at a lazy-list index, flagging whether another row follows it and handing
 * DriverStandingRow a remembered click wrapper.
 */
package com.daltavan.f1.feature.standings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.daltavan.f1.data.repository.DriverStanding

class DriverItemContent(
    private val items: List<DriverStanding>,
    private val onDriverClick: (DriverStanding) -> Unit,
    private val uiState: State<StandingsUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val standing = items[index]
        // With 20 drivers lastIndex is 19, so only index 19 gets false.
        val notLast = index < uiState.value.drivers.lastIndex
        // Reused across recompositions until the callback or the standing changes.
        val onClick = remember(onDriverClick, standing) { DriverRowClick(onDriverClick, standing) }
        DriverStandingRow(standing, notLast, onClick)
    }
}
