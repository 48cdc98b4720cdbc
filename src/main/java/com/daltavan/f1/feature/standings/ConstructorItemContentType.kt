package com.daltavan.f1.feature.standings

import com.daltavan.f1.data.repository.ConstructorStanding

// All items share the same (null) content type.
class ConstructorItemContentType(
    private val items: List<ConstructorStanding>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing keeps the bounds check: a bad index throws instead of returning null.
        items[index]
        return null
    }
}
