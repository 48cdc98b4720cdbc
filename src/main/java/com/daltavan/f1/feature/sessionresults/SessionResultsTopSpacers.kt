/*
 * Pushes list content down past the status bar, then adds a further gap whose size depends on the
 * row layout.
 */
package com.daltavan.f1.feature.sessionresults

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SessionResultsTopSpacers(
    private val usesRegularRows: Boolean,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        // Its height follows the status bar inset, so it adjusts to each device and orientation.
        Spacer(Modifier.windowInsetsTopHeight(WindowInsets.statusBars))
        // The gap below the status bar depends on the row layout in use.
        Spacer(Modifier.height(if (usesRegularRows) 8.dp else 52.dp))
    }
}
