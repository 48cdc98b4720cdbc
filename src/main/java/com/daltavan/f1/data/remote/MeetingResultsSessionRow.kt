/*
 * A session of a meeting together with its results. id is required; results defaults to an empty
 * list, and the date strings stay undecoded.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeetingResultsSessionRow(
    val id: Int,
    @SerialName("session_name") val sessionName: String? = null,
    @SerialName("session_type") val sessionType: String? = null,
    @SerialName("session_name_key") val sessionNameKey: String? = null,
    @SerialName("date_start") val dateStart: String? = null,
    @SerialName("date_end") val dateEnd: String? = null,
    val results: List<SessionResultRow> = emptyList(),
)
