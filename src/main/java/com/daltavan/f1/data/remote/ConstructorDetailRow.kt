/*
 * Describes one constructor's detail record as decoded by kotlinx.serialization, with @SerialName
 * mapping snake_case JSON keys to the Kotlin properties.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only constructorId must be present; every other field defaults to null, so a JSON object that
 * lacks any of those keys still decodes. Points is a Double, so it can hold fractional totals.
 */
@Serializable
data class ConstructorDetailRow(
    @SerialName("constructor_id") val constructorId: String,
    @SerialName("career_start_year") val careerStartYear: Int? = null,
    val position: Int? = null,
    val points: Double? = null,
    val wins: Int? = null,
    val podiums: Int? = null,
    @SerialName("pole_positions") val polePositions: Int? = null,
    @SerialName("dnfs") val dnfs: Int? = null,
    @SerialName("seasons_count") val seasonsCount: Int? = null,
    val chassis: String? = null,
    @SerialName("power_unit") val powerUnit: String? = null,
    @SerialName("team_principal") val teamPrincipal: String? = null,
    @SerialName("first_race_name") val firstRaceName: String? = null,
    @SerialName("constructor_championships") val constructorChampionships: Int? = null,
    @SerialName("drivers_championships") val driversChampionships: Int? = null,
    val headquarters: String? = null,
)
