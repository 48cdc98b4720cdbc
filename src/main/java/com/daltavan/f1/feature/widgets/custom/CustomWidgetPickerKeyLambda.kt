/*
 * Converts a boxed index to Int and returns key(index, items[index]); an argument that is not a
 * Number fails the cast.
 */
package com.daltavan.f1.feature.widgets.custom

import kotlin.jvm.internal.Lambda

internal class CustomWidgetPickerKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(boxedIndex: Any?): Any? = invoke((boxedIndex as Number).toInt())

    fun invoke(index: Int): Any = key(index, items[index])

}
