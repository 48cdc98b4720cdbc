package com.daltavan.f1.feature.racedetail

/** Maps an index to the [contentType] of the item at that position in [items]. */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * This follows the same index rule as ItemKeyAt; items with equal content types can reuse
     * compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
