/*
 * Orders driver standings by points, highest first, by comparing right against left instead of
 * left against right.
 */
package com.daltavan.f1.feature.widgets

import com.daltavan.f1.data.repository.DriverStanding

internal class LargeSnapshotPointsComparator : Comparator<DriverStanding> {
    override fun compare(
        left: DriverStanding,
        right: DriverStanding,
    ): Int = compareValues(right.points, left.points)
}
