/*
 * Collects pairs of integers from a flow and calls loadMore on the view model when shouldLoadMore
 * allows it.
 */
package com.daltavan.f1.feature.news

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

private class LoadMoreCollector(
    private val viewModel: NewsViewModel,
    private val state: State<NewsUiState>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        // The third argument is true once hotItems or items holds at least one entry.
        if (shouldLoadMore(
                value.first,
                value.second,
                state.value.hotItems.isNotEmpty() || state.value.items.isNotEmpty(),
            )
        ) {
            viewModel.loadMore()
        }
    }
}
