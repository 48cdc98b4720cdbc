/*
 * Holds one recent race row decoded by kotlinx.serialization from snake_case JSON keys, with
 * per-driver results nested as a list.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only meetingId, round and raceName are required; the other fields fall back to null or an empty
 * driver list when their keys are absent.
 */
@Serializable
data class FavoriteConstructorRecentRaceRow(
    @SerialName("meeting_id") val meetingId: Int,
    val round: Int,
    @SerialName("race_name") val raceName: String,
    @SerialName("race_date") val raceDate: String? = null,
    @SerialName("country_name") val countryName: String? = null,
    @SerialName("country_code") val countryCode: String? = null,
    val position: Int? = null,
    val points: Double? = null,
    @SerialName("driver_results") val driverResults: List<FavoriteConstructorRecentDriverResultRow> = emptyList(),
)
