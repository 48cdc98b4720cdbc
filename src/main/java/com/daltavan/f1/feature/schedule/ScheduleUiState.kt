/*
 * Holds the schedule screen's immutable state. The upcoming, past and featured races are
 * recomputed on every read from races and finishedRaces; nothing derived is stored.
 */
package com.daltavan.f1.feature.schedule

import com.daltavan.f1.data.remote.TrackOutlineRow
import com.daltavan.f1.data.repository.RaceSummary
import com.daltavan.f1.data.repository.finishedRacesByRound
import com.daltavan.f1.data.repository.upcomingRacesExcludingFinished
import com.daltavan.f1.util.TrackOutlineLoadState
import java.time.Instant

data class ScheduleUiState(
    val isLoading: Boolean = true,
    val races: List<RaceSummary> = emptyList(),
    val finishedRaces: List<RaceSummary> = emptyList(),
    val displayMode: ScheduleDisplayMode = ScheduleDisplayMode.Upcoming,
    val errorMessage: String? = null,
    val refreshTick: Long = 0,
    val isRefreshing: Boolean = false,
    val featuredTrackCircuitId: String? = null,
    val featuredTrackOutline: TrackOutlineRow? = null,
    val featuredTrackLoadState: TrackOutlineLoadState = TrackOutlineLoadState.Idle,
) {
    val upcomingRaces: List<RaceSummary>
        get() = upcomingRacesExcludingFinished(races, finishedRaces)

    val pastRaces: List<RaceSummary>
        get() = finishedRacesByRound(finishedRaces)

    val featuredRace: RaceSummary?
        get() {
            // Read on each access, so the featured race can change with wall-clock time even when
            // no field changes.
            val now = Instant.now()
            // Matching uses meetingId, so a race in finishedRaces is excluded even if it still
            // reports an active session.
            val finishedMeetingIds = finishedRaces.mapTo(mutableSetOf()) { it.meetingId }
            return races
                .filterNot { it.meetingId in finishedMeetingIds }
                .filter { it.activeSession(now) != null }
                .minByOrNull { it.activeSession(now)?.start ?: Instant.MAX }
                ?: upcomingRaces.firstOrNull()
        }
}
