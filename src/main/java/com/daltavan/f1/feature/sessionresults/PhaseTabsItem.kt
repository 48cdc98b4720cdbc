/*
 * Shows the phase tabs and writes the chosen phase back into shared state. A phase change also
 * clears the expanded id, so no row stays open across phases.
 */
package com.daltavan.f1.feature.sessionresults

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PhaseTabsItem(
    private val availablePhases: List<SessionResultsPhase>,
    private val selectedPhase: MutableState<SessionResultsPhase>,
    private val expandedResultId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        val phase = selectedPhase.value
        // Created once with no keys; it writes through the MutableState objects themselves, so it
        // never goes stale.
        val onPhaseSelected = remember {
            { phase: SessionResultsPhase ->
                selectedPhase.value = phase
                // Collapses whatever row was open before the switch.
                expandedResultId.value = null
            }
        }

        SessionResultsPhaseTabs(
            availablePhases = availablePhases,
            selectedPhase = phase,
            onPhaseSelected = onPhaseSelected,
        )
    }
}
