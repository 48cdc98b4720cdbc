/*
 * Pairs a race header layout with a track image resource identifier.
 */
package com.daltavan.f1.feature.widgets

internal data class RaceTrackSmallWidgetLayout(
    val header: RaceHeaderWidgetLayout,
    val trackImageRes: Int,
)
