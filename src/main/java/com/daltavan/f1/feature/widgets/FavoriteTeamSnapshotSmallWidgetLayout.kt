/*
 * Immutable data for a small favorite-team widget, holding display-ready text, an accent color,
 * optional image resources and the drivers.
 */
package com.daltavan.f1.feature.widgets

/**
 * Equality and copy come from the data class, and either image resource may be null.
 */
data class FavoriteTeamSnapshotSmallWidgetLayout(
    val teamName: String,
    val accentColor: Int,
    val positionText: String,
    val pointsText: String,
    val logoImageRes: Int?,
    val sideCarImageRes: Int?,
    val drivers: List<FavoriteTeamSnapshotDriverWidgetLayout>,
)
