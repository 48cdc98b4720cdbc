/*
 * Renders the standings hero header in drivers mode from the current UI state, passing both click
 * callbacks through to StandingsHero.
 */
package com.daltavan.f1.feature.standings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.daltavan.f1.data.repository.ConstructorStanding
import com.daltavan.f1.data.repository.DriverStanding

// Header item of the drivers list.
class DriversHeroItem(
    private val onDriverClick: (DriverStanding) -> Unit,
    private val onConstructorClick: (ConstructorStanding) -> Unit,
    private val uiState: State<StandingsUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading uiState.value here recomposes this header whenever that state changes.
        StandingsHero(uiState.value, StandingsMode.Drivers, onDriverClick, onConstructorClick)
    }
}
