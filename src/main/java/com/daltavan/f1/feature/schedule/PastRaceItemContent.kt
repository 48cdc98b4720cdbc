/*
 * Builds the per-index item lambda for a lazy list, drawing each past race in items as a compact
 * card that reports clicks with its race.
 */
package com.daltavan.f1.feature.schedule

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.daltavan.f1.data.repository.RaceSummary

fun PastRaceItemContent(
    items: List<RaceSummary>,
    pastList: List<RaceSummary>,
    onRaceClick: (RaceSummary) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val race = items[index]
    PastRaceCompactCard(
        race = race,
        horizontalGuideEnabled = index < pastList.lastIndex,
        onClick = remember(onRaceClick, race) { { onRaceClick(race) } },
    )
}
