/*
 * Draws the grid row found at an index of the shared item list.
 */
package com.daltavan.f1.feature.sessionresults

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.daltavan.f1.data.repository.SessionResult

internal class StartingGridRowItem(private val items: List<Any>, private val rows: List<SessionResult>) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Throws ClassCastException if the item at this index is not a SessionResult.
        val row = items[index] as SessionResult
        // The flag is true below rows.lastIndex; with 20 rows, indices 0 to 18 pass true.
        StartingGridRow(
            row,
            index < rows.lastIndex,
        )
    }
}
