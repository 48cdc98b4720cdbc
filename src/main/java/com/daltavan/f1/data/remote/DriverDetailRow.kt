/*
 * Holds one driver detail row decoded by kotlinx.serialization, mapping snake_case keys to Kotlin
 * properties.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only driverId is required; every other field defaults to null, so a row lacking those keys still
 * decodes. Points is a Double while the other counts are Int.
 */
@Serializable
data class DriverDetailRow(
    @SerialName("driver_id")
    val driverId: String,
    @SerialName("career_start_year")
    val careerStartYear: Int? = null,
    val position: Int? = null,
    val points: Double? = null,
    val wins: Int? = null,
    val podiums: Int? = null,
    @SerialName("pole_positions")
    val polePositions: Int? = null,
    val dnfs: Int? = null,
    @SerialName("seasons_count")
    val seasonsCount: Int? = null,
    @SerialName("permanent_number")
    val permanentNumber: Int? = null,
    @SerialName("date_of_birth")
    val dateOfBirth: String? = null,
    val nationality: String? = null,
)
