/*
 * Holds a serializable snapshot of one driver for a favorites card, covering identity, team,
 * season standing and recent races. Only driverId and seasonYear lack defaults; the rest fall back
 * to null or an empty list.
 */
package com.daltavan.f1.data.repository

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, properties that have defaults may be missing from decoded input, but
 * driverId and seasonYear must be present or decoding fails.
 */
@Serializable
data class FavoriteDriverCard(
    val driverId: String,
    val code: String? = null,
    val givenName: String? = null,
    val familyName: String? = null,
    val permanentNumber: Int? = null,
    val headshotUrl: String? = null,
    val nationality: String? = null,
    val constructorId: String? = null,
    val constructorName: String? = null,
    val seasonYear: Int,
    val position: Int? = null,
    val points: Double? = null,
    val wins: Int? = null,
    val podiums: Int? = null,
    val recentRaces: List<FavoriteDriverRecentRace> = emptyList()
)
