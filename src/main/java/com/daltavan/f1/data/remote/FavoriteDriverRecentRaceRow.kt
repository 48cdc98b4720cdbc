/*
 * One race result of a driver. meeting_id, round and race_name are required; race_date stays a raw
 * string, and position_text is kept as sent, independent of the numeric position, which may be
 * null.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FavoriteDriverRecentRaceRow(
    @SerialName("meeting_id") val meetingId: Int,
    val round: Int,
    @SerialName("race_name") val raceName: String,
    @SerialName("race_date") val raceDate: String? = null,
    @SerialName("country_name") val countryName: String? = null,
    @SerialName("country_code") val countryCode: String? = null,
    val position: Int? = null,
    @SerialName("position_text") val positionText: String? = null,
    val points: Double? = null,
    val status: String? = null,
)
