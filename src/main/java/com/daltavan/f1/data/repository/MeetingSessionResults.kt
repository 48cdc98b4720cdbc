/*
 * Pairs a session's summary with the result rows recorded for it.
 */
package com.daltavan.f1.data.repository

data class MeetingSessionResults(
    val session: SessionSummary,
    val results: List<SessionResult>,
)
