/*
 * Runs the race detail screen for one meeting. refresh loads the meeting summary first, then
 * starts weather, session results and circuit outline loads in parallel, and each of them merges
 * its own fields into one immutable UI state flow. A generation counter goes up on every refresh,
 * and each load captures its value. After each suspend point, a load whose value is no longer
 * current drops its result, so an older refresh cannot overwrite newer state. retryResults reloads
 * only the results cards and forces a refresh. The factory builds the model for a meeting id with
 * the default repositories.
 */
package com.daltavan.f1.feature.racedetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.daltavan.f1.data.repository.RaceDetailSummary
import com.daltavan.f1.data.repository.ResultStatusCategory
import com.daltavan.f1.data.repository.ScheduleRepository
import com.daltavan.f1.data.repository.SessionResultsRepository
import com.daltavan.f1.data.repository.SessionType
import com.daltavan.f1.data.repository.resultsForType
import com.daltavan.f1.data.repository.sessionsWithResultsNewestFirst
import com.daltavan.f1.data.weather.WeatherRepository
import com.daltavan.f1.util.GridOneLocale
import com.daltavan.f1.util.TrackOutlineLoadState
import java.time.Instant
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RaceDetailViewModel(
    private val meetingId: Int,
    private val repository: ScheduleRepository = ScheduleRepository(),
    private val weatherRepository: WeatherRepository = WeatherRepository(),
    private val sessionResultsRepository: SessionResultsRepository = SessionResultsRepository(),
) : ViewModel() {
    private val _uiState = MutableStateFlow(RaceDetailUiState())
    val uiState: StateFlow<RaceDetailUiState> = _uiState.asStateFlow()
    /**
     * Only refresh increments this. Every async step compares its captured value against it before
     * writing state, so only the latest refresh, or a retry made during it, can change the UI.
     */
    private var loadGeneration = 0L

    init {
        refresh()
    }

    fun refresh() {
        // The value is taken before the launch, so a second refresh call makes this one stale even
        // if this coroutine has not started yet.
        val generation = ++loadGeneration
        viewModelScope.launch {
            val localeKey = GridOneLocale.currentBackendLocaleKey()
            _uiState.update {
                // The full-screen loading flag is set only when no detail exists yet, so a reload
                // keeps the old content visible. The section flags and the error are cleared for
                // the new pass.
                it.copy(
                    isLoading = it.detail == null,
                    isWeatherLoading = false,
                    isResultPreviewLoading = false,
                    errorMessage = null,
                )
            }
            runCatching { repository.loadRaceDetail(meetingId, localeKey) }
                .onSuccess { detail ->
                    if (generation != loadGeneration) return@onSuccess
                    _uiState.update { state ->
                        // Keep the previous outline only while it belongs to the same circuit.
                        val sameCircuit = state.detail?.race?.circuitId?.trim() ==
                            detail.race.circuitId?.trim()
                        // Say the old and new circuit ids are " abc" and "abc". They trim to equal
                        // values, so the old outline stays while the new one loads. Two null ids
                        // also count as the same circuit.
                        state.copy(
                            isLoading = false,
                            detail = detail,
                            trackOutline = state.trackOutline?.takeIf {
                                sameCircuit && it.hasRenderablePoints
                            },
                            trackOutlineLoadState = if (detail.race.circuitId.isNullOrBlank()) {
                                TrackOutlineLoadState.Unavailable
                            } else {
                                TrackOutlineLoadState.Loading
                            },
                            errorMessage = null,
                        )
                    }
                    // coroutineScope suspends until all three section loads finish, so the refresh
                    // coroutine ends only after every section has settled.
                    coroutineScope {
                        // Independent sections load in parallel.
                        launch { loadWeatherIfNeeded(detail, localeKey, generation) }
                        launch { loadMeetingResults(localeKey, forceRefresh = false, generation) }
                        launch {
                            loadCircuitOutlineIfNeeded(detail, localeKey, generation)
                        }
                    }
                }
                .onFailure { error ->
                    if (generation != loadGeneration) return@onFailure
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            // Shown (with a retry) only while nothing has loaded yet.
                            errorMessage = if (it.detail == null) error.message ?: error.javaClass.simpleName else null,
                        )
                    }
                }
        }
    }

    /**
     * Manual retry for the results cards. Forces a fresh load.
     */
    fun retryResults() {
        val localeKey = GridOneLocale.currentBackendLocaleKey()
        // The current generation is reused, not incremented, so this retry does not cancel an
        // in-flight refresh. A refresh started later still makes the retry's result stale.
        val generation = loadGeneration
        viewModelScope.launch {
            loadMeetingResults(localeKey, forceRefresh = true, generation = generation)
        }
    }

    private suspend fun loadMeetingResults(localeKey: String, forceRefresh: Boolean, generation: Long) {
        if (generation != loadGeneration) return
        // If the fetch fails, only this flag is cleared and the previously shown results stay.
        _uiState.update { it.copy(isResultPreviewLoading = true) }
        val snapshot = runCatching {
            sessionResultsRepository.loadMeetingResults(meetingId, localeKey, forceRefresh)
        }.getOrElse {
            if (generation == loadGeneration) {
                _uiState.update { state ->
                    state.copy(isResultPreviewLoading = false)
                }
            }
            return
        }
        // The generation is checked again after each suspend call, because a refresh may have
        // started while it was waiting.
        if (generation != loadGeneration) return

        val race = snapshot.resultsForType(SessionType.Race)
        val qualifying = snapshot.resultsForType(SessionType.Qualifying)
        // If the grid load fails or the grid is not available, the list is empty and the other
        // results are still published.
        val gridRows = runCatching {
            val grid = sessionResultsRepository.loadStartingGrid(
                meetingId,
                "Race",
                localeKey,
                forceRefresh,
            )
            if (grid.isAvailable) grid.rows else emptyList()
        }.getOrDefault(emptyList())
        if (generation != loadGeneration) return

        // The podium takes the first three Classified entries in the order the race list gives
        // them. If the second entry is not Classified, the podium is entries one, three and four.
        val podium = race
            .asSequence()
            .filter { it.statusCategory == ResultStatusCategory.Classified }
            .take(3)
            .toList()
        // A linked set keeps the newest-first order and drops repeated session ids.
        val sessionIds = snapshot.sessionsWithResultsNewestFirst().mapTo(linkedSetOf()) { it.session.id }

        _uiState.update {
            it.copy(
                isResultPreviewLoading = false,
                raceResults = race,
                qualifyingResults = qualifying,
                startingGridResults = gridRows,
                podiumPreview = podium,
                resultSessionIds = sessionIds,
            )
        }
    }

    /**
     * Loads the circuit outline for the detail map card. A freshly loaded renderable outline
     * replaces the current one; otherwise a renderable current outline is kept.
     */
    private suspend fun loadCircuitOutlineIfNeeded(
        detail: RaceDetailSummary,
        localeKey: String,
        generation: Long,
    ) {
        val circuitId = detail.race.circuitId?.trim().orEmpty()
        if (circuitId.isEmpty()) {
            // With no circuit id, nothing is fetched. The state becomes Available only if the
            // current state still holds a renderable outline.
            _uiState.update {
                it.copy(
                    trackOutlineLoadState = if (it.trackOutline?.hasRenderablePoints == true) {
                        TrackOutlineLoadState.Available
                    } else {
                        TrackOutlineLoadState.Unavailable
                    },
                )
            }
            return
        }
        // A failed load or an outline without renderable points becomes null, which makes the
        // update below fall back to the current outline.
        val fromFile = runCatching { repository.loadCircuitDetail(circuitId, localeKey).trackOutline }
            .getOrNull()
            ?.takeIf { it.hasRenderablePoints }

        if (generation != loadGeneration) return
        _uiState.update {
            // The fallback is read inside update, so it sees the latest state and not a copy taken
            // before the fetch.
            val outline = fromFile ?: it.trackOutline?.takeIf { current -> current.hasRenderablePoints }
            it.copy(
                trackOutline = outline,
                trackOutlineLoadState = if (outline != null) {
                    TrackOutlineLoadState.Available
                } else {
                    TrackOutlineLoadState.Unavailable
                },
            )
        }
    }

    private suspend fun loadWeatherIfNeeded(
        detail: RaceDetailSummary,
        localeKey: String,
        generation: Long,
    ) {
        // Without coordinates, weather is skipped and isWeatherLoading stays false, as refresh set
        // it.
        if (detail.race.latitude == null || detail.race.longitude == null) return
        // A race with no end time uses its start time, so a race counts as past once that time is
        // before now and then loads no weather.
        val end = detail.race.end ?: detail.race.start
        if (end.isBefore(Instant.now())) return
        val cached = weatherRepository.loadCachedRaceWeather(detail, localeKey)
        if (generation != loadGeneration) return
        // A cached forecast is shown first. The loading flag then stays on while the fresh
        // forecast is fetched.
        if (cached != null) {
            _uiState.update { it.copy(weatherDetail = cached) }
        }
        _uiState.update { it.copy(isWeatherLoading = true) }
        runCatching { weatherRepository.loadRaceWeather(detail, localeKey) }
            .onSuccess { fresh ->
                if (generation != loadGeneration) return@onSuccess
                _uiState.update {
                    // A null fresh result keeps whatever weather is already shown, such as the
                    // cached value.
                    it.copy(isWeatherLoading = false, weatherDetail = fresh ?: it.weatherDetail)
                }
            }
            .onFailure {
                if (generation != loadGeneration) return@onFailure
                // On failure only the flag is cleared, and any weather already shown stays.
                _uiState.update { it.copy(isWeatherLoading = false) }
            }
    }

    companion object {
        fun factory(meetingId: Int): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // require throws IllegalArgumentException for any other class, and the
                    // unchecked cast below depends on this check.
                    require(modelClass.isAssignableFrom(RaceDetailViewModel::class.java))
                    return RaceDetailViewModel(meetingId) as T
                }
            }
    }
}
