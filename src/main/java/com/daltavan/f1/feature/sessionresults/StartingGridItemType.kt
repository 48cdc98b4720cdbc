package com.daltavan.f1.feature.sessionresults

// Items have no content type; the lookup only checks that the index exists.
internal class StartingGridItemType(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read only so that an out-of-range index throws.
        items[index]
        return null
    }
}
