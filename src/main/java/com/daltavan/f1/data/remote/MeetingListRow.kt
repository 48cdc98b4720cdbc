/*
 * The list form of a meeting: no season_year, and circuits as a CircuitBriefRow. id is required,
 * and sessions is an empty list when the key is absent.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeetingListRow(
    val id: Int,
    @SerialName("race_name") val raceName: String? = null,
    @SerialName("official_name") val officialName: String? = null,
    val location: String? = null,
    @SerialName("country_name") val countryName: String? = null,
    @SerialName("country_code") val countryCode: String? = null,
    @SerialName("total_laps") val totalLaps: Int? = null,
    val circuits: CircuitBriefRow? = null,
    val sessions: List<SessionRow> = emptyList(),
)
