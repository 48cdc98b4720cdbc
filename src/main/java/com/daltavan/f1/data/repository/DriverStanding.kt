/*
 * Holds one driver's standings row: points, wins and other results alongside the driver's identity
 * and team details.
 */
package com.daltavan.f1.data.repository

import kotlinx.serialization.Serializable

/**
 * Because dnfs has a default of 0, input without that field still decodes.
 */
@Serializable
data class DriverStanding(
    val position: Int,
    val points: Double,
    val wins: Int,
    val podiums: Int,
    val polePositions: Int,
    val driverId: String,
    val driverCode: String,
    val driverName: String,
    val nationality: String?,
    val teamId: String,
    val teamName: String,
    val teamColorHex: String,
    val dnfs: Int = 0,
)
