/*
 * Renders the constructor row at a lazy-list index, flagging whether another row follows it and
 * handing ConstructorStandingRow a remembered click wrapper.
 */
package com.daltavan.f1.feature.standings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.daltavan.f1.data.repository.ConstructorStanding

class ConstructorItemContent(
    private val items: List<ConstructorStanding>,
    private val onConstructorClick: (ConstructorStanding) -> Unit,
    private val uiState: State<StandingsUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val standing = items[index]
        // With 10 constructors lastIndex is 9, so only index 9 gets false.
        val notLast = index < uiState.value.constructors.lastIndex
        // Reused across recompositions until the callback or the standing changes.
        val onClick = remember(onConstructorClick, standing) { ConstructorRowClick(onConstructorClick, standing) }
        ConstructorStandingRow(standing, notLast, onClick)
    }
}
