/*
 * Holds one driver's live timing row, decoded with kotlinx.serialization from snake_case JSON
 * keys. Every field has a default, so a missing key decodes to an empty string, zero, false or
 * null, and the racing number goes through FlexibleStringSerializer.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LiveTimingDriver(
    val position: Int = 0,
    @SerialName("racing_number")
    @Serializable(with = FlexibleStringSerializer::class)
    val racingNumber: String = "",
    val tla: String = "",
    @SerialName("full_name")
    val fullName: String = "",
    @SerialName("broadcast_name")
    val broadcastName: String = "",
    val team: String = "",
    @SerialName("team_colour")
    val teamColour: String = "",
    @SerialName("best_lap_time")
    val bestLapTime: String = "",
    @SerialName("last_lap_time")
    val lastLapTime: String = "",
    @SerialName("gap_to_leader")
    val gapToLeader: String = "",
    @SerialName("gap_to_ahead")
    val gapToAhead: String = "",
    @SerialName("tyre_compound")
    val tyreCompound: String = "",
    @SerialName("knocked_out")
    val knockedOut: Boolean = false,
    @SerialName("tyre_age")
    val tyreAge: Int? = null,
    val sectors: List<LiveTimingSector> = emptyList()
) {
    /**
     * Splits on single spaces, so "Ann Lee Ross" gives "Ann", and an empty full name gives "".
     */
    val firstName: String get() = fullName.split(" ").firstOrNull() ?: ""
    /**
     * A one-word name yields the same word as firstName.
     */
    val lastName: String get() = fullName.split(" ").lastOrNull() ?: ""
}
