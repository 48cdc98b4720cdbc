/*
 * Holds one widget ranking row, with position, code and points kept as display strings and the
 * team color hex optional.
 */
package com.daltavan.f1.feature.widgets

internal data class DriverRankingEntryWidgetLayout(
    val position: String,
    val driverCode: String,
    val points: String,
    val driverId: String,
    val fullName: String,
    val teamName: String,
    val teamColorHex: String?,
    val isFavorite: Boolean,
)
