/*
 * Holds the display values for a large driver chart widget: preformatted text, optional image
 * resources, chart rounds, and optional medium and standings data.
 */
package com.daltavan.f1.feature.widgets

/**
 * As a data class, layouts with equal fields compare equal, and callers may omit medium and
 * standingsEntries, which default to null and an empty list.
 */
internal data class DriverChartLargeWidgetLayout(
    val driverName: String,
    val teamName: String,
    val accentColor: Int,
    val teamLogoRes: Int?,
    val driverImageRes: Int?,
    val position: String,
    val positionLabel: String,
    val points: String,
    val pointsLabel: String,
    val winsText: String,
    val podiumsText: String,
    val polesText: String,
    val chartRounds: List<TeamMediumRoundWidgetLayout>,
    val medium: FavoriteDriverMediumWidgetLayout? = null,
    val standingsEntries: List<DriverStandingsLargeEntryWidgetLayout> = emptyList()
)
