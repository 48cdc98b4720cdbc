/*
 * Adapts a span function taking an index and an item into the grid's index-only span lambda,
 * reading the item from items.
 */
package com.daltavan.f1.feature.widgets.custom

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class LazyGridItemSpanProvider(
    private val span: LazyGridItemSpanScope.(index: Int, item: Any) -> GridItemSpan,
    private val items: List<Any>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * Running span with spanScope as its receiver lets it read the scope's line-span limits.
     */
    override fun invoke(spanScope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        with(spanScope) { span(index, items[index]) }
}
