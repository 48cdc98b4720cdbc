package com.daltavan.f1.feature.widgets.custom

// Maps a grid index to the caller's key for the item at that index.
private class WidgetElementPickerItemKey<T>(
private val items: List<T>,
private val key: (Int, T) -> Any,
) : (Int) -> Any {
/**
 * The key gets both the index and the item; an index outside items throws.
 */
override fun invoke(index: Int): Any = key(index, items[index])
}
