/*
 * Gives every grid index a null content type; it still reads items[index], so an out-of-range
 * index throws.
 */
package com.daltavan.f1.feature.widgets

import com.daltavan.f1.data.repository.DriverStanding

private class IndexedContentType(
    private val items: List<DriverStanding>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
