/*
 * Bundles the top section, entry rows and points label of the large driver-standings widget.
 */
package com.daltavan.f1.feature.widgets

internal data class DriverStandingsLargeWidgetLayout(
    val top: DriverLargeTopWidgetLayout,
    val entries: List<DriverStandingsLargeEntryWidgetLayout>,
    val pointsLabel: String,
)
