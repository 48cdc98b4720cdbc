package com.daltavan.f1.data.repository

import java.time.Instant

fun upcomingRacesExcludingFinished(
    races: List<RaceSummary>,
    finishedRaces: List<RaceSummary>,
    now: Instant = Instant.now(),
): List<RaceSummary> {
    // Matches on meetingId, so every race of a finished meeting is dropped.
    val finishedMeetingIds = finishedRaces.mapTo(mutableSetOf()) { it.meetingId }
    return races.filter { it.meetingId !in finishedMeetingIds }
        .sortedBy { it.start }
}

/**
 * Latest round first; ties keep input order.
 */
fun finishedRacesByRound(finishedRaces: List<RaceSummary>): List<RaceSummary> =
    finishedRaces.sortedByDescending { it.round }
