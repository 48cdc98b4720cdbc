/*
 * Decodes one meeting's results row, mapping snake_case JSON keys onto Kotlin properties with
 * kotlinx.serialization.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required, absent keys decode as null, and a missing sessions key becomes an empty
 * list.
 */
@Serializable
data class MeetingResultsRow(
    val id: Int,
    @SerialName("season_year") val seasonYear: Int? = null,
    val round: Int? = null,
    @SerialName("race_name") val raceName: String? = null,
    @SerialName("date_end") val dateEnd: String? = null,
    val sessions: List<MeetingResultsSessionRow> = emptyList(),
)
