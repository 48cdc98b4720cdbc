/*
 * Adapts an untyped two-argument call to the typed span function. It casts the first argument to
 * LazyGridItemSpanScope, unboxes the index, and forwards both along with the item at that index,
 * returning whatever GridItemSpan span produces.
 */
package com.daltavan.f1.feature.widgets.custom

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import kotlin.jvm.internal.Lambda

internal class CustomWidgetPickerSpanLambda(
    private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : Lambda<GridItemSpan>(2), (Any?, Any?) -> GridItemSpan {
    override fun invoke(scope: Any?, boxedIndex: Any?): GridItemSpan {
        val index = (boxedIndex as Number).toInt()
        return span(scope as LazyGridItemSpanScope, index, items[index])
    }

}
