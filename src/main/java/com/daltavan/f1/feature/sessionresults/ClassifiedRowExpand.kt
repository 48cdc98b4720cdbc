package com.daltavan.f1.feature.sessionresults

import androidx.compose.runtime.MutableState
import com.daltavan.f1.data.repository.ResultStatusCategory

/**
 * Expands only classified rows, or collapses one that is already expanded, and only outside
 * detail mode.
 */
internal class ClassifiedRowExpand(
    private val detailModeEnabled: Boolean,
    private val row: RaceResultDisplayRow,
    private val index: Int,
    private val expandedResultId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (!detailModeEnabled && row.result.statusCategory == ResultStatusCategory.Classified) {
            // Only one id is held, so expanding a row collapses any other.
            val id = row.result.stableId(index)
            expandedResultId.value = if (expandedResultId.value == id) null else id
        }
    }
}
