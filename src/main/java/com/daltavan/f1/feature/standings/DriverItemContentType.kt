package com.daltavan.f1.feature.standings

import com.daltavan.f1.data.repository.DriverStanding

// All items share the same (null) content type.
class DriverItemContentType(
    private val items: List<DriverStanding>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing keeps the bounds check: a bad index throws instead of returning null.
        items[index]
        return null
    }
}
