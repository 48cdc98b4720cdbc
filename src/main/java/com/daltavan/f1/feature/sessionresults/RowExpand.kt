package com.daltavan.f1.feature.sessionresults

import androidx.compose.runtime.MutableState

/**
 * Expands a row of any status, or collapses it when it is already expanded, and only outside
 * detail mode.
 */
internal class RowExpand(
    private val detailModeEnabled: Boolean,
    private val row: RaceResultDisplayRow,
    private val index: Int,
    private val expandedResultId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (!detailModeEnabled) {
            val id = row.result.stableId(index)
            expandedResultId.value = if (expandedResultId.value == id) null else id
        }
    }
}
