/*
 * Holds one decoded row describing a constructor's season card: standings figures plus nested
 * driver contributions and recent races, with snake_case keys mapped by SerialName.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without constructor_id or season_year, while other absent keys fall back to null
 * or empty lists.
 */
@Serializable
data class FavoriteConstructorCardRow(
    @SerialName("constructor_id") val constructorId: String,
    val name: String? = null,
    val chassis: String? = null,
    val nationality: String? = null,
    @SerialName("season_year") val seasonYear: Int,
    val position: Int? = null,
    val points: Double? = null,
    val wins: Int? = null,
    val podiums: Int? = null,
    @SerialName("drivers_contribution") val driversContribution: List<FavoriteConstructorDriverContributionRow> = emptyList(),
    @SerialName("recent_races") val recentRaces: List<FavoriteConstructorRecentRaceRow> = emptyList(),
)
