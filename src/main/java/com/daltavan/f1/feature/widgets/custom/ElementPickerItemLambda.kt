package com.daltavan.f1.feature.widgets.custom

// Content type for a grid index: reads the item at that index and always yields null.
class ElementPickerItemLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Throws for an index outside items; the value read is discarded.
        items[index]
        return null
    }
}
