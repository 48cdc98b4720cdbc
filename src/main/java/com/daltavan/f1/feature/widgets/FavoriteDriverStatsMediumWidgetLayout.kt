/*
 * Groups the colors, preformatted text, optional image resource IDs and stat capsule layouts for a
 * medium favorite-driver stats widget.
 */
package com.daltavan.f1.feature.widgets

/**
 * Only driverCode has a default, so callers may omit it; the image resource fields are nullable.
 */
internal data class FavoriteDriverStatsMediumWidgetLayout(
    val backgroundColor: Int,
    val accentColor: Int,
    val driverCode: String = "",
    val position: String,
    val positionLabel: String,
    val points: String,
    val pointsLabel: String,
    val driverName: String,
    val teamName: String,
    val teamLogoRes: Int?,
    val driverImageRes: Int?,
    val statCapsules: List<DriverStatsCapsuleWidgetLayout>,
)
