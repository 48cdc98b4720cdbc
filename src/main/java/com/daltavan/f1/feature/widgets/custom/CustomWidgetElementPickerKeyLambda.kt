/*
 * Reads the item at the given grid index, which throws if the index is out of range, then returns
 * null as the key.
 */
package com.daltavan.f1.feature.widgets.custom

import com.daltavan.f1.data.repository.ConstructorStanding

internal class CustomWidgetElementPickerKeyLambda(
    private val items: List<ConstructorStanding>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
