/*
 * Holds the values one driver overview shows: names, team, colours, optional number and image
 * resources, and standings stats already held as text.
 */
package com.daltavan.f1.feature.widgets

/**
 * As a data class, layouts with equal field values compare equal, and copy can change single
 * fields.
 */
internal data class DriverOverviewLayout(
    val driverId: String,
    val driverCode: String,
    val driverName: String,
    val driverGivenName: String,
    val driverFamilyName: String,
    val teamName: String,
    val accentColor: Int,
    val surfaceColor: Int,
    val driverNumberRes: Int?,
    val driverImageRes: Int?,
    val position: String,
    val points: String,
    val wins: String,
    val podiums: String,
    val poles: String,
    val isCjk: Boolean,
)
