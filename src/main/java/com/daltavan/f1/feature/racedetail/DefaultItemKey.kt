package com.daltavan.f1.feature.racedetail

/** Returns null for every item. */
object DefaultItemKey : (Any?) -> Any? {
    /**
     * A null key makes the lazy list identify items by position.
     */
    override fun invoke(item: Any?): Any? = null
}
