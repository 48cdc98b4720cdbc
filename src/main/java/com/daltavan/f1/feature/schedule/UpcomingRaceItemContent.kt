/*
 * Renders one upcoming-race row by index, with a click lambda remembered per callback and race.
 */
package com.daltavan.f1.feature.schedule

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.daltavan.f1.data.repository.RaceSummary

internal class UpcomingRaceItemContent(
    private val items: List<RaceSummary>,
    private val upcomingList: List<RaceSummary>,
    private val onRaceClick: (RaceSummary) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val race = items[index]
        // The last-index check uses upcomingList, not items: with three upcoming races, index 2
        // gives hasNext false and indices 0 and 1 give true.
        val hasNext = index < upcomingList.lastIndex
        val onUpcomingRaceClick = remember(onRaceClick, race) {
            { onRaceClick(race) }
        }
        ScheduleRaceRow(
            race = race,
            hasNext = hasNext,
            onClick = onUpcomingRaceClick,
        )
    }
}
