package com.daltavan.f1.feature.standings

import com.daltavan.f1.data.repository.DriverStanding

// Maps a list index to the item key.
class DriverItemKey(
    private val key: (Int, DriverStanding) -> Any,
    private val items: List<DriverStanding>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Keys must be unique within the list; an out-of-range index throws.
        return key(index, items[index])
    }
}
