/*
 * Adapts a summary string into a lazy-list item that shows NewsDetailSummarySection with 24dp top
 * padding; the scope argument is not used.
 */
package com.daltavan.f1.feature.news

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class NewsDetailSummaryItemContent(
    private val summary: String,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        NewsDetailSummarySection(summary = summary, modifier = Modifier.padding(top = 24.dp))
    }
}
