/*
 * Renders a full-width row holding the desktop segmented control, wired to a MutableState owned by
 * the constructor's caller, so choosing a segment updates that shared state and recomposes every
 * reader of it.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 桌面 Widget 子分類切換列。
 */
internal class DesktopWidgetSegmentedRow(
    private val selectedSubsegment: MutableState<DesktopWidgetSubsegment>,
) {
    @Composable
    fun LazyItemScope.Item() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Reading value here subscribes this composable to the state; the lambda writes the
            // new choice back, which the control then receives on recomposition.
            DesktopSegmentedControl(
                selectedSubsegment = selectedSubsegment.value,
                onSubsegmentChange = { selectedSubsegment.value = it },
            )
        }
    }
}
