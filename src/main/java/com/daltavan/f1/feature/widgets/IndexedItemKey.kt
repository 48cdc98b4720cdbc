/*
 * Turns a key function that takes an index and a standing into an index-only key lambda by reading
 * items[index].
 */
package com.daltavan.f1.feature.widgets

import com.daltavan.f1.data.repository.ConstructorStanding

internal class IndexedItemKey(
    private val key: (Int, ConstructorStanding) -> Any,
    private val items: List<ConstructorStanding>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
