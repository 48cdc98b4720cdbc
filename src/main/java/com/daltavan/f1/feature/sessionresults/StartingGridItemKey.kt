/*
 * Turns a key function of index and item into an index-only lookup.
 */
package com.daltavan.f1.feature.sessionresults

internal class StartingGridItemKey(private val key: (Int, Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
