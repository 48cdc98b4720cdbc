/*
 * One driver's result for one round of a season, decoded with kotlinx.serialization, with
 * SerialName mapping snake_case JSON keys onto properties.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * meetingId and round have no defaults, so decoding fails if either key is missing; every other
 * field falls back to null when absent.
 */
@Serializable
data class DriverSeasonPointRow(
    @SerialName("meeting_id") val meetingId: Int,
    val round: Int,
    @SerialName("race_name") val raceName: String? = null,
    @SerialName("race_date") val raceDate: String? = null,
    @SerialName("country_name") val countryName: String? = null,
    val points: Double? = null,
    @SerialName("sprint_points") val sprintPoints: Double? = null,
    @SerialName("race_points") val racePoints: Double? = null,
    @SerialName("points_status") val pointsStatus: String? = null,
    @SerialName("position_text") val positionText: String? = null,
    @SerialName("race_status") val raceStatus: String? = null,
    @SerialName("sprint_position_text") val sprintPositionText: String? = null,
    @SerialName("sprint_status") val sprintStatus: String? = null,
)
