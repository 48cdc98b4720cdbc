/*
 * Holds one team's row in a constructors championship table: rank, points, win, podium and pole
 * counts, and team identity and colour.
 */
package com.daltavan.f1.data.repository

import kotlinx.serialization.Serializable

/**
 * No property has a default value, and only nationality and teamCode accept null.
 */
@Serializable
data class ConstructorStanding(
    val position: Int,
    val points: Double,
    val wins: Int,
    val podiums: Int,
    val polePositions: Int,
    val teamId: String,
    val teamName: String,
    val nationality: String?,
    val teamCode: String?,
    val teamColorHex: String,
)
