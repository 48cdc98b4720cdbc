package com.daltavan.f1.feature.schedule

import com.daltavan.f1.data.repository.RaceSummary

fun ScheduleUiState.withRefreshResults(
    schedule: Result<List<RaceSummary>>,
    finished: Result<List<RaceSummary>>,
): ScheduleUiState {
    // A failed fetch keeps the lists already held, so a refresh error never clears shown races.
    val list = schedule.getOrElse { races }
    val err = schedule.exceptionOrNull() ?: finished.exceptionOrNull()
    val finishedList = finished.getOrElse { finishedRaces }
    return copy(
        isLoading = false,
        races = list,
        finishedRaces = finishedList,
        errorMessage =
            if (list.isEmpty() && schedule.isFailure) {
                // Set only when the schedule failed and nothing is cached; a finished-races
                // failure alone shows no message.
                err?.message ?: err?.javaClass?.simpleName ?: "Load schedule failed"
            } else {
                null
            },
        isRefreshing = false,
    )
}
