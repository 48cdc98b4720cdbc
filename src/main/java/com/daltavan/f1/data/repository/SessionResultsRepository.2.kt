package com.daltavan.f1.data.repository

import java.time.Instant

// Picks the earliest session of the given type; sessions without a start time sort last.
fun MeetingResultsSnapshot.resultsForType(type: SessionType): List<SessionResult> {
    return sessions
        .filter { it.session.normalizedType == type }
        .minByOrNull { it.session.start ?: Instant.MAX }
        ?.results
        ?: emptyList()
}

fun MeetingResultsSnapshot.resultsForSessionOrType(sessionId: Int, type: SessionType): List<SessionResult> {
    // An exact session id match wins even when its type differs; otherwise the first session of
    // the type in list order is used, not the earliest.
    sessions.firstOrNull { it.session.id == sessionId }?.results?.let { return it }
    return sessions.firstOrNull { it.session.normalizedType == type }?.results ?: emptyList()
}

fun MeetingResultsSnapshot.sessionsWithResultsNewestFirst(): List<MeetingSessionResults> {
    // Sessions with no results are dropped. Those without a start time sort last, because null
    // compares below any instant.
    return sessions
        .filter { it.results.isNotEmpty() }
        .sortedByDescending { it.session.start }
}
