/*
 * Loads and holds the state of the detail screen for one driver's standings: the current season's
 * detail, the career detail and a points timeline for each weekend. Construction starts a refresh.
 * The refresh fetches four sources at once, merges the timeline with the race schedule through
 * enrichTimeline, and publishes the result through one state flow. Season and career loads must
 * succeed for an update to land, while timeline and schedule failures degrade to empty lists. The
 * companion factory builds the view model with repositories tied to the Application when the
 * extras carry one.
 */
package com.daltavan.f1.feature.standings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.daltavan.f1.data.repository.DriverWeekendTimelineEntry
import com.daltavan.f1.data.repository.RaceSummary
import com.daltavan.f1.data.repository.ScheduleRepository
import com.daltavan.f1.data.repository.SessionResultsRepository
import com.daltavan.f1.data.repository.SessionType
import com.daltavan.f1.data.repository.StandingDetailRepository
import com.daltavan.f1.data.repository.driverTimelineSessionResult
import com.daltavan.f1.util.GridOneLocale
import java.time.Year
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DriverStandingDetailViewModel(
    private val driverId: String,
    private val driverCode: String = "",
    private val repository: StandingDetailRepository = StandingDetailRepository(),
    private val scheduleRepository: ScheduleRepository = ScheduleRepository(),
    private val sessionResultsRepository: SessionResultsRepository = SessionResultsRepository(),
) : ViewModel() {

    /**
     * Only this view model writes the state. Each update copies the previous value, so fields it
     * doesn't touch survive.
     */
    private val _uiState = MutableStateFlow(DriverDetailUiState())
    val uiState: StateFlow<DriverDetailUiState> = _uiState.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        // Locale and year are read each time refresh is called, so a later call uses the current
        // locale and year.
        val localeKey = GridOneLocale.currentBackendLocaleKey()
        val year = Year.now().value
        viewModelScope.launch {
            // The spinner shows only while nothing has been loaded yet; a later refresh keeps
            // existing content visible and just clears the old error.
            _uiState.update { it.copy(isLoading = it.seasonDetail == null && it.careerDetail == null && it.timelineEntries.isEmpty(), errorMessage = null) }
            runCatching {
                coroutineScope {
                    // The four loads run in parallel inside coroutineScope. If the season or
                    // career load throws, the scope cancels its siblings and the exception reaches
                    // runCatching. The timeline and schedule loads catch their own failures and
                    // fall back to empty lists.
                    val seasonDeferred = async { repository.loadDriverDetail(driverId, year, localeKey) }
                    val careerDeferred = async { repository.loadDriverDetail(driverId, null, localeKey) }
                    val timelineDeferred = async { runCatching { repository.loadDriverSeasonPoints(driverId, year, localeKey) }.getOrElse { emptyList() } }
                    val scheduleDeferred = async { runCatching { scheduleRepository.loadRaceSchedule(year, localeKey) }.getOrElse { emptyList() } }
                    val timelineEntries = timelineDeferred.await()
                    val schedule = scheduleDeferred.await()
                    val season = seasonDeferred.await()
                    val career = careerDeferred.await()
                    // Enrichment waits for both lists, since it joins each timeline entry to its
                    // schedule race by meeting id.
                    val timeline = enrichTimeline(timelineEntries, schedule)
                    Triple(season, career, timeline)
                }
            }.onSuccess { (season, career, timeline) ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        seasonDetail = season,
                        careerDetail = career,
                        timelineEntries = timeline,
                        errorMessage = null,
                    )
                }
            }.onFailure { error ->
                // On failure, whatever details were loaded before stay in place and the error
                // message is set.
                _uiState.update { it.copy(isLoading = false, errorMessage = error.message ?: error.toString()) }
            }
        }
    }

    private fun enrichTimeline(
        entries: List<DriverWeekendTimelineEntry>,
        schedule: List<RaceSummary>,
    ): List<DriverWeekendTimelineEntry> {
        // If two races share a meeting id, associateBy keeps the last one.
        val byMeeting = schedule.associateBy { it.meetingId }
        val enriched = entries.map { entry ->
            val race = byMeeting[entry.meetingId]
            val sprintResult = entry.sprintResult
                ?: driverTimelineSessionResult(entry.sprintPositionText, entry.sprintStatus)
            // When the race is in the schedule, its sessions decide whether the weekend has a
            // sprint. Otherwise the entry counts as a sprint weekend if it carries sprint points
            // or a sprint result.
            val hasSprint = race?.sessions?.any { it.normalizedType == SessionType.Sprint }
                ?: (entry.sprintPoints != null || sprintResult != null)
            val pointsStatus = entry.pointsStatus.trim().lowercase()
            // Status is compared after trimming and lowercasing. For example, " Partial " on a
            // sprint weekend gives pointsFinal false and pointsSettled true. On a weekend without
            // a sprint it gives pointsFinal true and pointsSettled false.
            val sprintKnown = hasSprint && (pointsStatus == "partial" || pointsStatus == "final")
            val pointsFinal = if (hasSprint) {
                pointsStatus == "final"
            } else {
                pointsStatus == "partial" || pointsStatus == "final"
            }
            entry.copy(
                raceName = entry.raceName.ifBlank { race?.raceName.orEmpty() },
                raceResult = entry.raceResult
                    ?: driverTimelineSessionResult(entry.positionText, entry.raceStatus),
                sprintResult = sprintResult,
                pointsFinal = pointsFinal,
                pointsSettled = sprintKnown,
                circuitId = race?.circuitId ?: entry.circuitId ?: entry.raceName,
                circuitName = race?.circuitName ?: entry.circuitName,
                countryName = race?.countryName ?: entry.countryName,
                hasSprint = hasSprint,
            )
        }
        // Cumulative points are resolved only after every entry has been enriched.
        return resolveTimelineCumulativePoints(enriched)
    }

    companion object {
        fun factory(driverId: String, driverCode: String): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                    // The Application comes from the creation extras and may be null. It goes to
                    // the standings and schedule repositories, while the session results
                    // repository is built without it.
                    val app = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]
                    return DriverStandingDetailViewModel(
                        driverId,
                        driverCode,
                        StandingDetailRepository(app),
                        ScheduleRepository(app),
                        SessionResultsRepository(),
                    ) as T
                }

                // Without extras, the view model is built with its default repositories.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    DriverStandingDetailViewModel(driverId, driverCode) as T
            }
    }
}
