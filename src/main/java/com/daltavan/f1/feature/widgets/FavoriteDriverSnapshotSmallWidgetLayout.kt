/*
 * Carries the display values for a small favorite-driver widget, with statistics already formatted
 * as strings.
 */
package com.daltavan.f1.feature.widgets

import androidx.annotation.DrawableRes

/**
 * Callers must pass the head image, possibly null, while the number image defaults to null.
 */
internal data class FavoriteDriverSnapshotSmallWidgetLayout(
    val accentColor: Int,
    val position: String,
    val positionLabel: String,
    val points: String,
    val pointsLabel: String,
    val wins: String,
    val podiums: String,
    val poles: String,
    @param:DrawableRes val driverHeadImageRes: Int?,
    @param:DrawableRes val driverNumberImageRes: Int? = null,
)
