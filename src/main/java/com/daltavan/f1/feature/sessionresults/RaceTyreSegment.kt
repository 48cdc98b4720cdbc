/*
 * Describes one tyre stint by compound, lap count and optional change lap.
 */
package com.daltavan.f1.feature.sessionresults

import androidx.compose.ui.graphics.Color

internal data class RaceTyreSegment(
    val compound: String,
    val lapCount: Int,
    val changeLap: Int?,
) {
    /**
     * Recomputed from the compound through tyreColor on every read.
     */
    val color: Color
        get() = tyreColor(compound)
}
