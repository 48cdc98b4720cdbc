/*
 * Holds a meeting session's grid rows, availability, and nullable status and end time.
 */
package com.daltavan.f1.data.repository

import java.time.Instant

data class StartingGridSnapshot(
    val meetingId: Int,
    val sessionType: String,
    val gridStatus: String?,
    val end: Instant?,
    val isAvailable: Boolean,
    val rows: List<SessionResult>,
)
