/*
 * Holds the display values that make up one entry row of the large driver-standings widget.
 */
package com.daltavan.f1.feature.widgets

data class DriverStandingsLargeEntryWidgetLayout(
    val positionText: String,
    val driverCode: String,
    val driverName: String,
    val teamName: String,
    val accentColor: Int,
    val pointsText: String,
    val driverNumberRes: Int?
)
