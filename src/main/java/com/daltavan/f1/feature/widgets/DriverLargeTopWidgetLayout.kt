/*
 * Holds display values for the large driver widget's top section: driver and team names, accent
 * colour and optional image references.
 */
package com.daltavan.f1.feature.widgets

/**
 * Position, points, wins, podiums and poles are all held as strings, and the three Res fields are
 * nullable Ints.
 */
data class DriverLargeTopWidgetLayout(
    val driverCode: String,
    val driverName: String,
    val primaryName: String,
    val secondaryName: String,
    val teamName: String,
    val accentColor: Int,
    val teamLogoRes: Int?,
    val driverNumberRes: Int?,
    val driverImageRes: Int?,
    val position: String,
    val positionLabel: String,
    val points: String,
    val pointsLabel: String,
    val winsText: String,
    val podiumsText: String,
    val polesText: String,
)
