/*
 * One session of a meeting, used by MeetingDetailRow and MeetingListRow. Only id is required;
 * start, end, date and time stay the raw strings the server sends.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SessionRow(
    val id: Int,
    @SerialName("session_name") val sessionName: String? = null,
    @SerialName("session_type") val sessionType: String? = null,
    @SerialName("date_start") val dateStart: String? = null,
    @SerialName("date_end") val dateEnd: String? = null,
    @SerialName("session_date") val sessionDate: String? = null,
    @SerialName("session_time") val sessionTime: String? = null,
)
