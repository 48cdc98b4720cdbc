/*
 * One driver's season figures within a constructor, decoded from snake_case JSON. Only driver_id
 * is required, so a row without it fails to decode, while every other field becomes null when
 * absent.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConstructorDriverRow(
    @SerialName("driver_id") val driverId: String,
    @SerialName("given_name") val givenName: String? = null,
    @SerialName("family_name") val familyName: String? = null,
    val code: String? = null,
    val nationality: String? = null,
    val position: Int? = null,
    val points: Double? = null,
    val wins: Int? = null,
    val podiums: Int? = null,
    @SerialName("pole_positions") val polePositions: Int? = null,
)
