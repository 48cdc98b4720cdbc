/*
 * Holds the ready-to-render content of the favorite-driver medium widget, including per-round
 * layouts and season counts.
 */
package com.daltavan.f1.feature.widgets

/**
 * The wins, podiums and poles texts default to "0", and small defaults to null when not supplied.
 */
data class FavoriteDriverMediumWidgetLayout(
    val driverName: String,
    val accentColor: Int,
    val teamLogoRes: Int?,
    val pointsText: String,
    val pointsLabel: String,
    val rounds: List<TeamMediumRoundWidgetLayout>,
    val small: FavoriteDriverSmallWidgetLayout? = null,
    val winsText: String = "0",
    val winsLabel: String = "WINS",
    val podiumsText: String = "0",
    val podiumsLabel: String = "PODIUMS",
    val polesText: String = "0",
    val polesLabel: String = "POLES",
)
