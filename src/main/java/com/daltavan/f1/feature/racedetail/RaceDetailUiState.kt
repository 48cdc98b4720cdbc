/*
 * Holds one immutable snapshot of the race detail screen, with separate loading flags and error
 * messages for the main detail, weather, session results and track outline.
 */
package com.daltavan.f1.feature.racedetail

import com.daltavan.f1.data.remote.TrackOutlineRow
import com.daltavan.f1.data.repository.RaceDetailSummary
import com.daltavan.f1.data.repository.SessionResult
import com.daltavan.f1.data.weather.RaceWeatherDetail
import com.daltavan.f1.util.TrackOutlineLoadState

/**
 * Defaults describe the first state: main detail loading, nothing fetched yet, every result list
 * empty and the outline Idle; new states can be derived with copy.
 */
data class RaceDetailUiState(
    val isLoading: Boolean = true,
    val detail: RaceDetailSummary? = null,
    val isWeatherLoading: Boolean = false,
    val weatherDetail: RaceWeatherDetail? = null,
    val isResultPreviewLoading: Boolean = false,
    val raceResults: List<SessionResult> = emptyList(),
    val qualifyingResults: List<SessionResult> = emptyList(),
    val startingGridResults: List<SessionResult> = emptyList(),
    val podiumPreview: List<SessionResult> = emptyList(),
    val resultSessionIds: Set<Int> = emptySet(),
    val resultsErrorMessage: String? = null,
    val trackOutline: TrackOutlineRow? = null,
    val trackOutlineLoadState: TrackOutlineLoadState = TrackOutlineLoadState.Idle,
    val errorMessage: String? = null,
)
