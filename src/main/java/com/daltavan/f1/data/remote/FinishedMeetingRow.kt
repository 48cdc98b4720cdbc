package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Строка завершённого этапа с embedded circuits и race-session podium.
 */
@Serializable
data class FinishedMeetingRow(
    val id: Int,
    @SerialName("season_year") val seasonYear: Int? = null,
    val round: Int? = null,
    @SerialName("race_name") val raceName: String? = null,
    @SerialName("official_name") val officialName: String? = null,
    @SerialName("race_date") val raceDate: String? = null,
    @SerialName("date_end") val dateEnd: String? = null,
    @SerialName("race_session_date_end") val raceSessionDateEnd: String? = null,
    val location: String? = null,
    @SerialName("country_name") val countryName: String? = null,
    @SerialName("country_code") val countryCode: String? = null,
    @SerialName("total_laps") val totalLaps: Int? = null,
    val circuits: CircuitBriefRow? = null,
    @SerialName("race_podium") val racePodium: List<SessionResultRow> = emptyList(),
)
