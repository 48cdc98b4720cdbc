/*
 * Lazy list item that shows a preview of uiState's timelineEntries with a mode switch. Choosing a
 * mode writes selectedTimelineMode, and the open action sets isTimelinePresented. Both states are
 * owned by the caller, which reacts to them.
 */
package com.daltavan.f1.feature.standings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.DriverTimelineItem(
    accentColor: androidx.compose.ui.graphics.Color,
    uiState: State<DriverDetailUiState>,
    selectedTimelineMode: MutableState<DriverTimelineMode>,
    isTimelinePresented: MutableState<Boolean>
) {
    val timelineEntries = uiState.value.timelineEntries
    // The remembered lambdas keep the same instance across recompositions. This item only ever
    // sets isTimelinePresented to true and never back to false.
    DriverTimelinePreviewSection(
        entries = timelineEntries,
        selectedMode = selectedTimelineMode.value,
        onModeSelected = remember { { mode: DriverTimelineMode -> selectedTimelineMode.value = mode } },
        accentColor = accentColor,
        onOpenTimeline = remember { { isTimelinePresented.value = true } },
        modifier = Modifier
            .padding(top = 52.dp)
            .padding(horizontal = 16.dp)
    )
}
