/*
 * Orders constructor standings by their position value, ascending, so a lower position sorts ahead
 * of a higher one.
 */
package com.daltavan.f1.feature.widgets

import com.daltavan.f1.data.repository.ConstructorStanding

internal class ConstructorStandingPositionComparator : Comparator<ConstructorStanding> {
    override fun compare(
        left: ConstructorStanding,
        right: ConstructorStanding,
    ): Int = compareValues(left.position, right.position)
}
