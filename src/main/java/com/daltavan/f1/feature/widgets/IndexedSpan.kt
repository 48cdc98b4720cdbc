/*
 * Turns a span lambda with LazyGridItemSpanScope as receiver, taking index and standing, into a
 * plain function of scope and index that fetches the standing from items.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.daltavan.f1.data.repository.DriverStanding

private class IndexedSpan(
    private val span: LazyGridItemSpanScope.(Int, DriverStanding) -> GridItemSpan,
    private val items: List<DriverStanding>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope is passed as the lambda's receiver.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, index, items[index])
}
