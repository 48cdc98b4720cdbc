/*
 * Turns a key function of index and item into an index-only lookup.
 */
package com.daltavan.f1.feature.news

private class IndexedItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
