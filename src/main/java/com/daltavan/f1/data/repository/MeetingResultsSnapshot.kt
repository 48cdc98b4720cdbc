/*
 * Holds one meeting's round, name, optional end time and per-session results.
 */
package com.daltavan.f1.data.repository

import java.time.Instant

data class MeetingResultsSnapshot(
    val meetingId: Int,
    val round: Int,
    val raceName: String,
    val end: Instant?,
    val sessions: List<MeetingSessionResults>,
)
