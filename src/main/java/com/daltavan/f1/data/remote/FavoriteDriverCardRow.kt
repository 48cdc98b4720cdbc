/*
 * Describes one favorite-driver card row decoded with kotlinx.serialization from snake_case keys,
 * joining driver identity, team and season standing figures with a list of recent race rows.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only driverId and seasonYear have no defaults, so decoding fails when either key is missing;
 * every other field falls back to null, and recentRaces to an empty list.
 */
@Serializable
data class FavoriteDriverCardRow(
    @SerialName("driver_id") val driverId: String,
    val code: String? = null,
    @SerialName("given_name") val givenName: String? = null,
    @SerialName("family_name") val familyName: String? = null,
    @SerialName("permanent_number") val permanentNumber: Int? = null,
    @SerialName("headshot_url") val headshotUrl: String? = null,
    val nationality: String? = null,
    @SerialName("constructor_id") val constructorId: String? = null,
    @SerialName("constructor_name") val constructorName: String? = null,
    @SerialName("season_year") val seasonYear: Int,
    val position: Int? = null,
    val points: Double? = null,
    val wins: Int? = null,
    val podiums: Int? = null,
    @SerialName("recent_races") val recentRaces: List<FavoriteDriverRecentRaceRow> = emptyList(),
)
