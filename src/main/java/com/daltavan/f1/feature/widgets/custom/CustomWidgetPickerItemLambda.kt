/*
 * Converts a boxed Number index to Int and reads items at that position, which throws when the
 * index is out of range, then returns null.
 */
package com.daltavan.f1.feature.widgets.custom

import kotlin.jvm.internal.Lambda

internal class CustomWidgetPickerItemLambda(
    private val items: List<Any?>
) : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(boxedIndex: Any?): Any? = invoke((boxedIndex as Number).toInt())

    fun invoke(index: Int): Any? {
        items[index]
        return null
    }

}
