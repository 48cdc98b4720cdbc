/*
 * Describes one session by id, raw name and type, parsed type and optional start and end instants,
 * and tells whether it is live or finished at a given moment. Both checks go through resolvedEnd,
 * so a session without an end time is treated as lasting two hours from its start.
 */
package com.daltavan.f1.data.repository

import java.time.Instant
import java.time.temporal.ChronoUnit

data class SessionSummary(
    val id: Int,
    val sessionName: String?,
    val sessionType: String?,
    val normalizedType: SessionType?,
    val start: Instant?,
    val end: Instant?
) {
    // Falls back to a two-hour window after the start when no end time is known.
    val resolvedEnd: Instant?
        get() = end ?: start?.plus(2, ChronoUnit.HOURS)

    fun isLive(now: Instant = Instant.now()): Boolean {
        val sessionStart = start ?: return false
        val sessionEnd = resolvedEnd ?: return false
        // Both bounds are inclusive: a session starting at 14:00 with no end is still live at
        // exactly 16:00.
        return now >= sessionStart && now <= sessionEnd
    }

    fun isFinished(now: Instant = Instant.now()): Boolean {
        // With only an end time that end decides; with neither start nor end the session never
        // counts as finished.
        val sessionEnd = resolvedEnd ?: start ?: return false
        return now > sessionEnd
    }
}
