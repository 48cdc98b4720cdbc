/*
 * Turns a per-item key function into a key lookup by list index.
 */
package com.daltavan.f1.feature.racedetail

internal class ReminderItemKey<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
