/*
 * Gives every row index a content type of null, after reading that row.
 */
package com.daltavan.f1.feature.sessionresults

internal class IndexedRowNoType(
    private val items: List<RaceResultDisplayRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val row = items[index]
        return null
    }
}
