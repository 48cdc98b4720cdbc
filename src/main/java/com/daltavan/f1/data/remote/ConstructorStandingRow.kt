/*
 * A constructor's standings entry. constructor_id and name have no default, so a row lacking
 * either fails to decode; position, points and the rest may be absent.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConstructorStandingRow(
    val position: Int? = null,
    val points: Double? = null,
    val wins: Int? = null,
    val podiums: Int? = null,
    @SerialName("pole_positions") val polePositions: Int? = null,
    @SerialName("constructor_id") val constructorId: String,
    val name: String,
    val nationality: String? = null,
    val chassis: String? = null,
)
