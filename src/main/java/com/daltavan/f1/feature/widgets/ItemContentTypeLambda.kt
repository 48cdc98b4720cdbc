package com.daltavan.f1.feature.widgets

import com.daltavan.f1.data.repository.ConstructorStanding

internal class ItemContentTypeLambda(
    private val items: List<ConstructorStanding>,
) : (Int) -> Any? {
    /**
     * An index outside items still throws, because the list lookup runs before returning null.
     */
    override fun invoke(index: Int): Any? {
        // All items share the default (null) content type
        items[index]
        return null
    }
}
