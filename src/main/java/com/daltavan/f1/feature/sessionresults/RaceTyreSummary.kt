/*
 * Holds a tyre compound's whole-number share, with a symbol and color derived from the compound.
 */
package com.daltavan.f1.feature.sessionresults

import androidx.compose.ui.graphics.Color

internal data class RaceTyreSummary(
    val compound: String,
    val percentage: Int,
) {
    /**
     * Matching is case-sensitive; any other name falls back to its first character, e.g.
     * "SUPERSOFT" gives "S".
     */
    val symbol: String
        get() = when (compound) {
            "SOFT" -> "S"
            "MEDIUM" -> "M"
            "HARD" -> "H"
            "INTERMEDIATE" -> "I"
            "WET" -> "W"
            else -> compound.take(1)
        }

    val color: Color
        get() = tyreColor(compound)
}
