/*
 * Session header shared by the countdown, waiting, live and result states; startEpoch holds epoch
 * seconds, remainingReferenceEpochMillis epoch milliseconds.
 */
package com.daltavan.f1.feature.livetiming

data class LiveTrack3DSessionInfo(
    val raceName: String,
    val sessionName: String,
    val sessionType: String,
    val sessionStatus: String,
    val trackStatus: String,
    val sessionPart: Int?,
    val currentLap: Int?,
    val totalLaps: Int?,
    val remaining: String?,
    val startEpoch: Long,
    val remainingReferenceEpochMillis: Long = 0L,
)
