/*
 * Holds one driver's result for one race weekend as a serializable value: race and sprint points,
 * positions and statuses, circuit details and a cumulative points value.
 */
package com.daltavan.f1.data.repository

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input. The others, even the nullable
 * raceDate and points, must appear.
 */
@Serializable
data class DriverWeekendTimelineEntry(
    val meetingId: Int,
    val round: Int,
    val raceName: String,
    val raceDate: String?,
    val totalPoints: Double?,
    val racePoints: Double?,
    val sprintPoints: Double?,
    val pointsStatus: String,
    val positionText: String? = null,
    val raceStatus: String? = null,
    val sprintPositionText: String? = null,
    val sprintStatus: String? = null,
    val raceResult: DriverTimelineSessionResult? = null,
    val sprintResult: DriverTimelineSessionResult? = null,
    val raceCompleted: Boolean,
    val sprintCompleted: Boolean,
    val circuitId: String? = null,
    val circuitName: String? = null,
    val countryName: String? = null,
    val hasSprint: Boolean = false,
    val pointsFinal: Boolean = false,
    val pointsSettled: Boolean = false,
    val cumulativePoints: Double = 0.0,
)
