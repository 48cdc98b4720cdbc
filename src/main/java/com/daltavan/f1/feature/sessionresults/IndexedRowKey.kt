/*
 * Turns a key function of index and row into a key lookup by index.
 */
package com.daltavan.f1.feature.sessionresults

internal class IndexedRowKey(
    private val key: (Int, RaceResultDisplayRow) -> Any,
    private val items: List<RaceResultDisplayRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
