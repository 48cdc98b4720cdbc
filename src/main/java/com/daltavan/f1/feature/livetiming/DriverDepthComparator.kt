/*
 * Sorts driver draw entries by ascending on-track depth, so lower depths come first.
 */
package com.daltavan.f1.feature.livetiming

import kotlin.comparisons.compareValues

private class DriverDepthComparator : Comparator<DriverDrawEntry> {
    override fun compare(
        left: DriverDrawEntry,
        right: DriverDrawEntry,
    ): Int = compareValues(left.onTrack.depth, right.onTrack.depth)
}
