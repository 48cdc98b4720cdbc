/*
 * Turns the API starting grid into display rows: sorted by position, then by driver code, with
 * missing positions filled from sort order and durations cleaned.
 */
package com.daltavan.f1.feature.sessionresults

import com.daltavan.f1.data.repository.SessionResult

internal fun buildStartingGridRows(
    apiStartingGrid: List<SessionResult> = emptyList(),
): List<SessionResult> {
    if (apiStartingGrid.isEmpty()) return emptyList()

    // Rows without a position sort last and take their sorted place; positions 2, null, 1 sort to
    // 1, 2, null, and that null becomes 3.
    return apiStartingGrid
        .sortedWith(compareBy<SessionResult> { it.position ?: Int.MAX_VALUE }
            .thenBy { it.driverCode })
        .mapIndexed { index, row ->
            row.copy(
                position = row.position ?: index + 1,
                durationText = cleanGridDuration(row.durationText) ?: "--",
            )
        }
}

internal fun buildStartingGridRows(
    @Suppress("UNUSED_PARAMETER") raceResults: List<SessionResult>,
    @Suppress("UNUSED_PARAMETER") qualifyingResults: List<SessionResult>,
    apiStartingGrid: List<SessionResult> = emptyList(),
): List<SessionResult> = buildStartingGridRows(apiStartingGrid)

internal fun hasPriority1StartingGrid(
    @Suppress("UNUSED_PARAMETER") raceResults: List<SessionResult>,
    @Suppress("UNUSED_PARAMETER") qualifyingResults: List<SessionResult>,
): Boolean = false

/**
 * Blank values and gaps starting with "+" give null, so the caller shows "--".
 */
private fun cleanGridDuration(raw: String?): String? =
    raw?.trim()
        ?.takeIf { it.isNotBlank() && !it.startsWith("+") }
