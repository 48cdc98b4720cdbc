/*
 * Gives every index a null content type; items[index] still throws when out of range.
 */
package com.daltavan.f1.feature.news

private class IndexedItemType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
