/*
 * Combines a race with its sessions and derives the weekend format and a display order of
 * sessions. orderedSessions reads isSprintWeekend to pick one of two fixed five-type sequences,
 * and both are recomputed on each access.
 */
package com.daltavan.f1.data.repository

import java.time.Instant

data class RaceDetailSummary(
    val race: RaceSummary,
    val sessions: List<SessionSummary>,
) {
    val isSprintWeekend: Boolean
        get() = sessions.any { it.normalizedType == SessionType.Sprint || it.normalizedType == SessionType.SprintShootout }

    val orderedSessions: List<SessionSummary>
        get() {
            // Types outside the chosen list are dropped and missing types skipped, so a sprint
            // weekend that also has Practice2 data still yields at most five entries, from
            // Practice1 to Race.
            val desiredOrder = if (isSprintWeekend) {
                listOf(
                    SessionType.Practice1,
                    SessionType.SprintShootout,
                    SessionType.Sprint,
                    SessionType.Qualifying,
                    SessionType.Race,
                )
            } else {
                listOf(
                    SessionType.Practice1,
                    SessionType.Practice2,
                    SessionType.Practice3,
                    SessionType.Qualifying,
                    SessionType.Race,
                )
            }
            // Earliest session of each type; sessions without a start time sort last
            return desiredOrder.mapNotNull { type ->
                sessions.filter { it.normalizedType == type }
                    .minByOrNull { it.start ?: Instant.MAX }
            }
        }
}
