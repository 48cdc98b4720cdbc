/*
 * Holds one starting-grid row decoded by kotlinx.serialization, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only meeting_id is required; other missing keys decode to null, false or an empty grid.
 */
@Serializable
internal data class StartingGridResponseRow(
    @SerialName("meeting_id") val meetingId: Int,
    @SerialName("session_id") val sessionId: Int? = null,
    @SerialName("session_type") val sessionType: String? = null,
    @SerialName("grid_status") val gridStatus: String? = null,
    @SerialName("session_date_end") val sessionDateEnd: String? = null,
    @SerialName("is_available") val isAvailable: Boolean = false,
    val grid: List<StartingGridItemRow> = emptyList(),
)
