/*
 * Content-type function that maps every item to null, whatever it is.
 */
package com.daltavan.f1.feature.racedetail

internal object NullContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
