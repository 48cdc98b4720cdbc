/*
 * Holds one constructor's standing, career figures and driver summaries as an immutable value that
 * kotlinx.serialization can encode and decode.
 */
package com.daltavan.f1.data.repository

import kotlinx.serialization.Serializable

/**
 * Only dnfs has a default, so with default Json settings it alone may be missing from input; the
 * other nullable fields need their key, even if null.
 */
@Serializable
data class ConstructorStandingDetail(
    val constructorId: String,
    val position: Int?,
    val points: Double,
    val wins: Int,
    val podiums: Int,
    val polePositions: Int,
    val dnfs: Int? = null,
    val seasonsCount: Int?,
    val careerStartYear: Int?,
    val chassis: String?,
    val powerUnit: String?,
    val teamPrincipal: String?,
    val firstRaceName: String?,
    val constructorChampionships: Int?,
    val driverChampionships: Int?,
    val headquarters: String?,
    val drivers: List<ConstructorDriverSummary>
)
