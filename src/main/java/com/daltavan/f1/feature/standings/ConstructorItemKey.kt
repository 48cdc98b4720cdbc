package com.daltavan.f1.feature.standings

import com.daltavan.f1.data.repository.ConstructorStanding

// Maps a list index to the item key.
class ConstructorItemKey(
    private val key: (Int, ConstructorStanding) -> Any,
    private val items: List<ConstructorStanding>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Keys must be unique within the list; an out-of-range index throws.
        return key(index, items[index])
    }
}
