/*
 * Holds one driver's identity, standing, points, win, podium and pole counts and a color hex
 * string as serializable data.
 */
package com.daltavan.f1.data.repository

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding needs every field, and only nationality and position
 * accept null.
 */
@Serializable
data class ConstructorDriverSummary(
    val driverId: String,
    val code: String,
    val fullName: String,
    val nationality: String?,
    val position: Int?,
    val points: Double,
    val wins: Int,
    val podiums: Int,
    val polePositions: Int,
    val teamColorHex: String,
)
