/*
 * Adapts a span function that needs the ConstructorStanding into the index-only span lambda a lazy
 * grid expects, looking up the item in items by index on each call.
 */
package com.daltavan.f1.feature.widgets.custom

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.daltavan.f1.data.repository.ConstructorStanding

internal class CustomWidgetElementPickerSpanLambda(
    private val span: (LazyGridItemSpanScope, Int, ConstructorStanding) -> GridItemSpan,
    private val items: List<ConstructorStanding>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        i: Int,
    ): GridItemSpan = span(scope, i, items[i])
}
