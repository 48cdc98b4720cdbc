/*
 * Holds one row of a driver ranking as display-ready strings, with an optional team colour and a
 * favorite flag.
 */
package com.daltavan.f1.feature.widgets

internal data class DriverRankingEntry(
    val position: String,
    val driverCode: String,
    val points: String,
    val driverId: String,
    val fullName: String,
    val teamId: String,
    val teamName: String,
    val teamColorHex: String?,
    val isFavorite: Boolean,
)
