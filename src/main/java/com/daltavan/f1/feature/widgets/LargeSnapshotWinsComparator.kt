/*
 * Runs the wrapped comparator first and breaks its ties by wins, descending, so more wins sorts
 * first.
 */
package com.daltavan.f1.feature.widgets

import com.daltavan.f1.data.repository.DriverStanding

internal class LargeSnapshotWinsComparator(
    private val previous: Comparator<DriverStanding>,
) : Comparator<DriverStanding> {
    override fun compare(
        left: DriverStanding,
        right: DriverStanding,
    ): Int {
        val previousComparison = previous.compare(left, right)
        if (previousComparison != 0) return previousComparison
        // The arguments are reversed: left with 4 wins and right with 2 gives a negative result,
        // which puts left first.
        return compareValues(right.wins, left.wins)
    }
}
