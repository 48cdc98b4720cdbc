/*
 * Holds one driver's standing and career statistics as a serializable record; nullable fields
 * allow values that may be absent.
 */
package com.daltavan.f1.data.repository

import kotlinx.serialization.Serializable

/**
 * No field has a default, so kotlinx.serialization decoding fails when any key is missing, unless
 * the decoder's configuration relaxes that.
 */
@Serializable
data class DriverStandingDetail(
    val driverId: String,
    val position: Int?,
    val points: Double,
    val wins: Int,
    val podiums: Int,
    val polePositions: Int,
    val dnfs: Int,
    val seasonsCount: Int?,
    val careerStartYear: Int?,
    val permanentNumber: Int?,
    val dateOfBirth: String?,
    val nationality: String?
)
