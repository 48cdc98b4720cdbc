/*
 * Adapts a per-item content-type function to the index-based form lazy lists take.
 */
package com.daltavan.f1.feature.racedetail

internal class ReminderItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
