/*
 * Loads one constructor's current-season detail and career detail in parallel and publishes both
 * through a single state flow that the detail screen collects. Loading starts in init. Each later
 * refresh call merges its result into the existing state rather than replacing it.
 */
package com.daltavan.f1.feature.standings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.daltavan.f1.data.repository.StandingDetailRepository
import com.daltavan.f1.util.GridOneLocale
import java.time.Year
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Loads the season detail (with its drivers) and the career detail of one constructor.
 */
class ConstructorStandingDetailViewModel(
    private val teamId: String,
    private val teamName: String,
    private val repository: StandingDetailRepository = StandingDetailRepository(),
) : ViewModel() {

    /**
     * Only the view model writes the mutable flow; the screen gets the read-only view below.
     */
    private val _uiState = MutableStateFlow(ConstructorDetailUiState())
    val uiState: StateFlow<ConstructorDetailUiState> = _uiState.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        // The locale key and year are read once before launching, so both requests use the same
        // values.
        val localeKey = GridOneLocale.currentBackendLocaleKey()
        val year = Year.now().value
        viewModelScope.launch {
            // isLoading is true only while nothing has loaded yet. A refresh over existing data
            // leaves it false and keeps the old details visible. Any earlier error is cleared up
            // front.
            _uiState.update { it.copy(isLoading = it.seasonDetail == null && it.careerDetail == null, errorMessage = null) }
            runCatching {
                // coroutineScope makes the two async loads siblings that run at the same time. If
                // either throws, the other is cancelled and the exception reaches runCatching. The
                // career load passes null where the season load passes the year.
                coroutineScope {
                    val season = async { repository.loadConstructorDetail(teamId, teamName, year, localeKey) }
                    val career = async { repository.loadConstructorDetail(teamId, teamName, null, localeKey) }
                    season.await() to career.await()
                }
            }.onSuccess { (season, career) ->
                _uiState.update {
                    // Both details are replaced together, and only on success. On failure the
                    // previous details stay and only the error message is set.
                    it.copy(isLoading = false, seasonDetail = season, careerDetail = career, errorMessage = null)
                }
            }.onFailure { error ->
                _uiState.update { it.copy(isLoading = false, errorMessage = error.message) }
            }
        }
    }

    companion object {
        fun factory(teamId: String, teamName: String): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                    // The application is taken from the creation extras and passed to the
                    // repository built for this instance.
                    val app = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]
                    return ConstructorStandingDetailViewModel(teamId, teamName, StandingDetailRepository(app)) as T
                }
            }
    }
}
