/*
 * Maps one starting-grid row of a remote JSON response onto Kotlin properties, renaming snake_case
 * keys to camelCase and nesting driver and constructor objects.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only position lacks a default, so decoding fails when it is absent; any other missing key
 * becomes null, or false for isPitLane.
 */
@Serializable
data class StartingGridItemRow(
    val position: Int,
    @SerialName("driver_number") val driverNumber: Int? = null,
    @SerialName("is_pit_lane") val isPitLane: Boolean = false,
    @SerialName("grid_box") val gridBox: Int? = null,
    @SerialName("qualifying_position") val qualifyingPosition: Int? = null,
    @SerialName("grid_penalty") val gridPenalty: Int? = null,
    @SerialName("position_change") val positionChange: Int? = null,
    @SerialName("lap_time") val lapTime: String? = null,
    @SerialName("lap_duration") val lapDuration: Double? = null,
    val drivers: ResultDriverRow? = null,
    val constructors: ResultConstructorRow? = null
)
