/*
 * Loads a meeting's results and shows them on two screens that share one ViewModel class.
 * SessionResultsViewModel fetches on creation through the repository, optionally also fetches the
 * starting grid, and publishes a single SessionResultsUiState through a StateFlow. Each screen
 * gets its ViewModel through a per-meeting key and factory, collects the state, turns results into
 * rows and lays them out in a LazyColumn inside ResultsFrame. ResultsFrame draws the spinner,
 * error text and back button over the list. SessionResultsScreen keeps the selected phase and the
 * expanded row id in remembered state, and derives its rows from the results and the phase.
 */
package com.daltavan.f1.feature.sessionresults

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltavan.f1.R
import com.daltavan.f1.data.repository.SessionResult
import com.daltavan.f1.data.repository.SessionResultsRepository
import com.daltavan.f1.data.repository.SessionType
import com.daltavan.f1.data.repository.resultsForSessionOrType
import com.daltavan.f1.data.repository.resultsForType
import com.daltavan.f1.util.GridOneLocale
import com.daltavan.f1.util.GridOnePreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.Locale

/** Loads one session's results (and, for the grid screen, the starting grid) of a meeting. */
class SessionResultsViewModel(
    private val meetingId: Int,
    private val sessionId: Int,
    private val sessionType: SessionType,
    private val loadsStartingGrid: Boolean,
    private val repository: SessionResultsRepository = SessionResultsRepository(),
) : ViewModel() {
    /**
     * Only this class writes the state; screens see it through the read-only uiState.
     */
    private val _uiState = MutableStateFlow(SessionResultsUiState())
    val uiState: StateFlow<SessionResultsUiState> = _uiState.asStateFlow()

    init {
        // Loading starts as soon as the ViewModel is created, so a screen never has to request the
        // first fetch.
        refresh()
    }

    fun refresh() {
        // The locale key is read once, before the coroutine starts, and is used for both requests.
        val localeKey = GridOneLocale.currentBackendLocaleKey()
        viewModelScope.launch {
            // The spinner shows only while nothing is on screen yet. A refresh over existing rows
            // keeps them visible and only clears the old error.
            _uiState.update { it.copy(isLoading = it.results.isEmpty() && it.startingGridResults.isEmpty(), errorMessage = null) }
            // A failed meeting load is caught here and ends in onFailure, which reports the
            // exception message or, failing that, its class name.
            runCatching {
                val snapshot = repository.loadMeetingResults(meetingId, localeKey)
                val grid = if (loadsStartingGrid) {
                    // The grid has its own runCatching. A failed or unavailable grid becomes an
                    // empty list instead of failing the whole load.
                    runCatching { repository.loadStartingGrid(meetingId, "Race", localeKey) }
                        .getOrNull()?.takeIf { it.isAvailable }?.rows.orEmpty()
                } else {
                    emptyList()
                }
                // The results for this screen come from resultsForSessionOrType, given sessionId
                // and sessionType, alongside the snapshot and the grid.
                Triple(snapshot, snapshot.resultsForSessionOrType(sessionId, sessionType), grid)
            }.onSuccess { (snapshot, results, grid) ->
                _uiState.update {
                    // In grid mode, results holds the race-type results, which StartingGridScreen
                    // uses to find the fastest lap. contexts keeps each session of the meeting
                    // paired with its results.
                    it.copy(
                        isLoading = false,
                        results = if (loadsStartingGrid) snapshot.resultsForType(SessionType.Race) else results,
                        contexts = snapshot.sessions.map { s -> SessionResultsContext(s.session, s.results) },
                        startingGridResults = grid,
                        errorMessage = null,
                    )
                }
            }.onFailure { error ->
                _uiState.update { it.copy(isLoading = false, errorMessage = error.message ?: error.javaClass.simpleName) }
            }
        }
    }

    companion object {
        /**
         * The factory captures the constructor arguments. Together with the key the screen passes
         * to viewModel(), this lets the same instance be reused across recompositions.
         */
        fun factory(meetingId: Int, sessionId: Int, sessionType: SessionType, loadsStartingGrid: Boolean): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    SessionResultsViewModel(meetingId, sessionId, sessionType, loadsStartingGrid) as T
            }
    }
}

/**
 * Formats a gap with three decimals and a plus sign, for example 2.1 becomes "+2.100". Locale.ROOT
 * keeps the decimal point in every locale, and null becomes an empty string.
 */
private fun gapText(seconds: Double?): String = seconds?.let { "+" + String.format(Locale.ROOT, "%.3f", it) } ?: ""

/** Rows with their gap texts: the leader shows its race time, the others the gap to the car ahead. */
internal fun buildDisplayRows(results: List<SessionResult>): List<RaceResultDisplayRow> =
    results.mapIndexed { index, result ->
        val isLeader = index == 0
        // The leader's previousGap is its race time. For other rows it is the gap to the car
        // ahead, or their own durationText when that gap is missing. leaderGap is empty for the
        // leader, which the expanded row uses to hide that line.
        RaceResultDisplayRow(
            result = result,
            previousGap = if (isLeader) result.durationText.orEmpty() else gapText(result.gapToAhead).ifEmpty { result.durationText.orEmpty() },
            leaderGap = if (isLeader) "" else gapText(result.gapToLeader),
        )
    }

@Composable
private fun BackButton(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // A 36 dp rounded, translucent black square that calls onBack when tapped.
    Box(
        modifier = modifier
            .size(36.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Black.copy(alpha = 0.45f))
            .clickable(onClick = onBack),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Filled.KeyboardArrowLeft, contentDescription = stringResource(R.string.community_back), tint = Color.White)
    }
}

@Composable
private fun ResultsFrame(isLoading: Boolean, errorMessage: String?, onBack: () -> Unit, content: @Composable () -> Unit) {
    // The status-bar inset pushes the back button below the system bar.
    val safeTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Inside the Box, later children draw on top. Drawing the content first keeps the spinner,
        // error text and back button above the list.
        content()
        if (isLoading) CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
        errorMessage?.let { Text(it, color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp, modifier = Modifier.align(Alignment.Center)) }
        BackButton(onBack, Modifier.align(Alignment.TopStart).padding(start = 16.dp, top = safeTop + 4.dp))
    }
}

/**
 * A session's classification: the race hero with the fastest lap, Q1/Q2/Q3 tabs for qualifying,
 * rows that expand to show gaps, fastest lap and tyre stints.
 */
@Composable
fun SessionResultsScreen(
    meetingId: Int,
    sessionId: Int,
    sessionName: String,
    raceName: String,
    round: Int,
    circuitId: String,
    circuitName: String,
    countryName: String,
    countryCode: String,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // An unrecognised session name falls back to Race.
    val sessionType = SessionType.fromRaw(sessionName, sessionName) ?: SessionType.Race
    val viewModel: SessionResultsViewModel = viewModel(
        key = "session_results_${meetingId}_$sessionId",
        factory = SessionResultsViewModel.factory(meetingId, sessionId, sessionType, loadsStartingGrid = false),
    )
    val state by viewModel.uiState.collectAsState()
    // Detail mode is read once and remembered, so a preference change shows only after the screen
    // leaves composition.
    val detailModeEnabled = remember { GridOnePreferences.isDetailModeEnabled(context) }
    val isQualifying = sessionType == SessionType.Qualifying || sessionType == SessionType.SprintShootout
    // Only qualifying and sprint shootout get every phase. Other sessions get just Overall, which
    // hides the tabs through the size check below.
    val availablePhases = if (isQualifying) SessionResultsPhase.entries else listOf(SessionResultsPhase.Overall)
    val selectedPhase = remember { mutableStateOf(SessionResultsPhase.Overall) }
    val expandedResultId = remember { mutableStateOf<String?>(null) }
    val isRace = sessionType == SessionType.Race || sessionType == SessionType.Sprint
    // The rows are rebuilt when the results or the phase change. A non-Overall phase keeps only
    // the drivers with a time in that phase, and gaps are then computed within that filtered list.
    val rows = remember(state.results, selectedPhase.value) {
        val phase = selectedPhase.value
        val visible = if (phase == SessionResultsPhase.Overall) state.results else state.results.filter { phase.timeFor(it) != null }
        buildDisplayRows(visible)
    }
    // The race length is the highest lap count among all results, or 0 when none is known. With 0,
    // rows show only the laps completed.
    val raceTotalLaps = state.results.mapNotNull { it.laps }.maxOrNull() ?: 0

    ResultsFrame(state.isLoading, state.errorMessage, onBack) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 40.dp)) {
            // Each item factory returns a function that is invoked with the item's LazyItemScope.
            item { SessionResultsTopSpacers(usesRegularRows = isRace)(this) }
            item { RaceHeroItem(raceName, round, circuitId, circuitName, countryName, countryCode.ifBlank { null }, state.results)(this) }
            if (availablePhases.size > 1) {
                // The tabs also receive expandedResultId, alongside the selected phase.
                item { PhaseTabsItem(availablePhases, selectedPhase, expandedResultId)(this) }
            }
            if (isRace) {
                // Races use the classified row item and other sessions the compact one. Keys come
                // from stableId(index), so they stay unique even when two rows share an
                // identifier.
                val rowItem = ClassifiedRowItem(rows, raceTotalLaps, detailModeEnabled, rows, selectedPhase, expandedResultId)
                items(rows.size, key = IndexedRowKey({ index, row -> row.result.stableId(index) }, rows)) { index -> rowItem(this, index) }
            } else {
                val rowItem = CompactRowItem(rows, detailModeEnabled, rows, selectedPhase, expandedResultId)
                items(rows.size, key = IndexedRowKey({ index, row -> row.result.stableId(index) }, rows)) { index -> rowItem(this, index) }
            }
        }
    }
}

/** The race's starting grid, from the grid the server publishes. */
@Composable
fun StartingGridScreen(
    meetingId: Int,
    raceSessionId: Int,
    raceName: String,
    round: Int,
    countryName: String,
    countryCode: String,
    circuitId: String,
    circuitName: String,
    onBack: () -> Unit,
) {
    // The key is per meeting, so this screen's grid-loading ViewModel is separate from the one any
    // session screen creates.
    val viewModel: SessionResultsViewModel = viewModel(
        key = "starting_grid_$meetingId",
        factory = SessionResultsViewModel.factory(meetingId, raceSessionId, SessionType.Race, loadsStartingGrid = true),
    )
    val state by viewModel.uiState.collectAsState()
    // The grid rows are rebuilt only when the starting-grid results change. typedRows is the same
    // list, cast for the row item.
    val gridRows: List<Any> = remember(state.startingGridResults) { buildStartingGridRows(state.startingGridResults) }
    @Suppress("UNCHECKED_CAST")
    val typedRows = gridRows as List<SessionResult>
    ResultsFrame(state.isLoading, state.errorMessage, onBack) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 40.dp)) {
            item { SessionResultsTopSpacers(usesRegularRows = true)(this) }
            item {
                // The hero's fastest lap comes from state.results, which in grid mode holds the
                // race results.
                with(
                    StartingGridHeroItem(
                        raceName, round, countryName, countryCode.ifBlank { null },
                        circuitId.ifBlank { null }, circuitName.ifBlank { null }, fastestLapResult(state.results),
                    ),
                ) { Content() }
            }
            val rowItem = StartingGridRowItem(gridRows, typedRows)
            // Each row is cast to SessionResult to build its key from stableId and its index.
            items(gridRows.size, key = StartingGridItemKey({ index, row -> (row as SessionResult).stableId(index) }, gridRows)) { index ->
                with(rowItem) { Content(index) }
            }
        }
    }
}
