package com.daltavan.f1.feature.widgets.custom

/**
 * Every index maps to null, so all items share one content type.
 */
class LazyGridItemTypeProvider<T>(
    private val items: List<T>
) : Function1<Int, Any?> {
    // Items have no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
