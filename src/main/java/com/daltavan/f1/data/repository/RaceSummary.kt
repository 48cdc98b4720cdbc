/*
 * Describes one race meeting, centred on its race session, and derives the weekend bounds and the
 * running or next session from its sessions list at a given instant.
 */
package com.daltavan.f1.data.repository

import java.time.Instant

data class RaceSummary(
    val id: String,
    val meetingId: Int,
    val round: Int,
    val sessionId: Int,
    val raceName: String,
    val circuitName: String,
    val circuitId: String?,
    val countryName: String?,
    val countryCode: String? = null,
    val start: Instant,
    val end: Instant?,
    val sessions: List<SessionSummary>,
    val podiumPreview: List<SessionResult> = emptyList(),
    val totalLaps: Int?,
    val circuitLengthKm: Double?,
    val numberOfCorners: Int?,
    val lapRecord: String?,
    val lapRecordYear: Int?,
    val lapRecordDriverName: String?,
    val latitude: Double?,
    val longitude: Double?
) {
    /**
     * Null when no session has a start, as with summaries built without sessions.
     */
    val weekendStart: Instant?
        get() = sessions.mapNotNull { it.start }.minOrNull()

    val weekendEnd: Instant?
        get() = sessions.mapNotNull { it.resolvedEnd }.maxOrNull()

    /** Weekend span based on session start times only. */
    val weekendDateRangeStart: Instant?
        get() = (sessions.mapNotNull { it.start }.minOrNull() ?: start)

    /**
     * Falls back to end and then to start, so despite the nullable type it is never null.
     */
    val weekendDateRangeEnd: Instant?
        get() = (sessions.mapNotNull { it.start }.maxOrNull() ?: end ?: start)

    /**
     * Returns the first session in list order whose window includes now at both ends. Sessions
     * missing a start or resolved end are skipped.
     */
    fun activeSession(now: Instant = Instant.now()): SessionSummary? =
        sessions.firstOrNull { session ->
            val sessionStart = session.start ?: return@firstOrNull false
            val sessionEnd = session.resolvedEnd ?: return@firstOrNull false
            !now.isBefore(sessionStart) && !now.isAfter(sessionEnd)
        }

    /**
     * Returns the earliest session that starts strictly after now, so a session starting exactly
     * now is excluded.
     */
    fun nextSession(now: Instant = Instant.now()): SessionSummary? =
        sessions
            .filter { it.start?.isAfter(now) == true }
            .minByOrNull { it.start ?: Instant.MAX }
}
