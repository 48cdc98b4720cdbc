package com.daltavan.f1.feature.widgets.custom

// Maps a grid index to the key that the key function gives for the item at that index.
class ElementPickerKeyLambda(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException before key is called.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
