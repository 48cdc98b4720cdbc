/*
 * A driver's standings entry with the constructor flattened into constructor_id and
 * constructor_name. driver_id is the only required key. points decodes as a Double, so both 25 and
 * 12.5 are accepted, and any field left out of the JSON becomes null.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DriverStandingRow(
    val position: Int? = null,
    val points: Double? = null,
    val wins: Int? = null,
    val podiums: Int? = null,
    @SerialName("pole_positions") val polePositions: Int? = null,
    @SerialName("driver_id") val driverId: String,
    val code: String? = null,
    @SerialName("given_name") val givenName: String? = null,
    @SerialName("family_name") val familyName: String? = null,
    val nationality: String? = null,
    @SerialName("constructor_id") val constructorId: String? = null,
    @SerialName("constructor_name") val constructorName: String? = null,
    val dnfs: Int? = null,
)
