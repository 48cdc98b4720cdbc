/*
 * Turns a key function of index and standing into one of index alone, fetching the standing from
 * items.
 */
package com.daltavan.f1.feature.widgets

import com.daltavan.f1.data.repository.DriverStanding

private class IndexedKey(
    private val key: (Int, DriverStanding) -> Any,
    private val items: List<DriverStanding>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
