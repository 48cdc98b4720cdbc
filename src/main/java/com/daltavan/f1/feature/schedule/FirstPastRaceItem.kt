/*
 * Renders the first entry of the past-races section, or only top spacing when there is no past
 * race. The hero card's click lambda is remembered per callback and race, so recompositions reuse
 * the same instance.
 */
package com.daltavan.f1.feature.schedule

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.daltavan.f1.data.repository.RaceSummary

internal class FirstPastRaceItem(
    private val firstPastRace: RaceSummary?,
    private val topInset: Float,
    private val onRaceClick: (RaceSummary) -> Unit,
    private val uiState: State<ScheduleUiState>,
) {
    @Composable
    fun LazyItemScope.Content() {
        if (firstPastRace != null) {
            // topInset is used as a dp count, not as pixels: 24f gives 24dp + 44dp + 12dp = 80dp.
            Spacer(modifier = Modifier.height(topInset.dp + 44.dp + 12.dp))
            // The trailing connector is shown only when the past-races list in the UI state holds
            // at least two races.
            val hasPreviousPastRaces = uiState.value.pastRaces.size > 1
            val onPastRaceClick = remember(onRaceClick, firstPastRace) {
                { onRaceClick(firstPastRace) }
            }
            PastRaceHeroCard(
                race = firstPastRace,
                showTrailingConnector = hasPreviousPastRaces,
                onClick = onPastRaceClick,
            )
        } else {
            // Without a race, the gap comes from the live status-bar inset instead of topInset,
            // followed by a fixed 44dp.
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .windowInsetsTopHeight(WindowInsets.statusBars),
            )
            Spacer(modifier = Modifier.height(44.dp))
        }
    }
}
