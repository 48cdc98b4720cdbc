/*
 * Turns a span function that needs the standing into the scope-plus-index span callback form. It
 * fetches the standing from items by index before calling the wrapped function.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.daltavan.f1.data.repository.ConstructorStanding

internal class ItemSpanLambda(
    private val span: (LazyGridItemSpanScope, Int, ConstructorStanding) -> GridItemSpan,
    private val items: List<ConstructorStanding>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
