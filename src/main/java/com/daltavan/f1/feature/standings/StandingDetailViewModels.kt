/*
 * Builds a running points total for each weekend timeline entry, ordered by round and then race
 * date. Only weekends whose status reads "final" add points.
 */
package com.daltavan.f1.feature.standings

import com.daltavan.f1.data.repository.DriverWeekendTimelineEntry

internal fun resolveTimelineCumulativePoints(
    entries: List<DriverWeekendTimelineEntry>,
): List<DriverWeekendTimelineEntry> {
    var runningTotal = 0.0
    return entries
        .sortedWith(compareBy<DriverWeekendTimelineEntry> { it.round }.thenBy { it.raceDate.orEmpty() })
        .map { entry ->
            if (entry.pointsStatus.trim().equals("final", ignoreCase = true)) {
                // Falls back to the reported total when race or expected sprint points are missing.
                val weekendPoints = when {
                    // Race points are used only when a sprint was not held or its points are
                    // present. For example, race 18.0 plus sprint 6.0 adds 24.0.
                    entry.racePoints != null && (!entry.hasSprint || entry.sprintPoints != null) ->
                        entry.racePoints + (entry.sprintPoints ?: 0.0)
                    entry.totalPoints != null -> entry.totalPoints
                    else -> (entry.racePoints ?: 0.0) + (entry.sprintPoints ?: 0.0)
                }
                runningTotal += weekendPoints
            }
            // A non-final weekend still gets the total so far, so it repeats the last final value.
            entry.copy(cumulativePoints = runningTotal)
        }
}
