/*
 * Holds the text, accent color and image id shown by a small favorite-driver widget.
 */
package com.daltavan.f1.feature.widgets

/**
 * Only driverCode has a default: an empty string.
 */
data class FavoriteDriverSmallWidgetLayout(
    val accentColor: Int,
    val position: String,
    val positionLabel: String,
    val points: String,
    val pointsLabel: String,
    val driverName: String,
    val driverCode: String = "",
    val teamName: String,
    val driverImageRes: Int?
)
