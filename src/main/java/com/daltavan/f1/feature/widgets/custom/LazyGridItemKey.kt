/*
 * Adapts a key function taking an index and an item into an index-only one, fetching the item from
 * items.
 */
package com.daltavan.f1.feature.widgets.custom

class LazyGridItemKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
