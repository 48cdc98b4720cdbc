/*
 * Wraps another comparator and falls back to ascending position when it returns 0, making position
 * the last tie-breaker in a chain.
 */
package com.daltavan.f1.feature.widgets

import com.daltavan.f1.data.repository.DriverStanding

internal class MediumSnapshotPositionComparator(
    private val previous: Comparator<DriverStanding>,
) : Comparator<DriverStanding> {
    override fun compare(
        left: DriverStanding,
        right: DriverStanding,
    ): Int {
        val previousComparison = previous.compare(left, right)
        // Any nonzero result from previous decides the order; position is read only on a tie.
        if (previousComparison != 0) return previousComparison
        return compareValues(left.position, right.position)
    }
}
