/*
 * Drives the live 3D track screen from a live-timing websocket client. connect resets every flow,
 * shows countdown or waiting from the launch context, starts a weather lookup and routes the
 * client's callbacks into handlers. Summary timing sets the driver list and the screen phase;
 * board timing, once it has drivers, alone rebuilds the ranked rows, their position deltas and the
 * cut-off. Position frames merge into the last frame, and the active flag blocks repeat connects
 * and state changes from the waiting, disconnect and session-ended callbacks.
 */
package com.daltavan.f1.feature.livetiming

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltavan.f1.data.remote.LivePositionData
import com.daltavan.f1.data.remote.LiveTimingData
import com.daltavan.f1.data.remote.LiveTimingDriver
import com.daltavan.f1.data.remote.LiveTimingWebSocketClient
import com.daltavan.f1.data.remote.SystemMessage
import com.daltavan.f1.data.repository.ScheduleRepository
import com.daltavan.f1.data.weather.RaceWeatherCard
import com.daltavan.f1.data.weather.WeatherRepository
import com.daltavan.f1.util.GridOneLocale
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Finalised means Result unless a qualifying part below 3 remains, which stays Live, with a null
 * part counting as 3; inactive, blank or ends means Countdown before the start and Waiting from it
 * on; any other status is Live. The status is trimmed and lowercased first.
 */
internal fun liveTrack3DStateKind(
    nowEpoch: Long,
    startEpoch: Long,
    status: String,
    qualifying: Boolean,
    sessionPart: Int?,
): LiveTrack3DStateKind {
    val normalized = status.trim().lowercase()
    return when {
        normalized == "finalised" || normalized == "finalized" -> {
            // Example: qualifying part 2 finalised gives Live; part 3 or no part gives Result.
            if (qualifying && (sessionPart ?: 3) < 3) LiveTrack3DStateKind.Live else LiveTrack3DStateKind.Result
        }
        normalized in setOf("inactive", "", "ends") -> {
            if (startEpoch > nowEpoch) LiveTrack3DStateKind.Countdown else LiveTrack3DStateKind.Waiting
        }
        else -> LiveTrack3DStateKind.Live
    }
}

/**
 * Qualifying when the lowercased type and name contain qual, sprint shootout or one of two
 * non-Latin terms, or a whole word q or sq, alone or followed by 1 to 3; lowercasing first lets
 * "SQ2" match, while the word boundaries reject a q inside a longer word.
 */
internal fun isLiveTrackQualifyingSession(sessionType: String, sessionName: String): Boolean {
    val value = "$sessionType $sessionName".trim().lowercase()
    return "qual" in value ||
        "sprint shootout" in value ||
        "排位" in value ||
        "予選" in value ||
        Regex("\\b(?:sq|q)(?:[1-3])?\\b").containsMatchIn(value)
}

/**
 * rankedCount is the highest position among placed drivers not knocked out, and the result is null
 * if there are none. The first positive reported cut-off below rankedCount wins, board before
 * summary; otherwise more than 10 ranked gives rankedCount minus 6, else null. Example: with 20
 * ranked, board 20 is rejected and summary 15 is used; with neither, the result is 14.
 */
internal fun resolveLiveTrackCutoffPosition(
    drivers: List<LiveTimingDriver>,
    boardCutoffPosition: Int?,
    summaryCutoffPosition: Int?,
): Int? {
    val rankedCount = drivers
        .asSequence()
        .filter { it.position > 0 && !it.knockedOut }
        .maxOfOrNull { it.position }
        ?: return null
    return listOf(boardCutoffPosition, summaryCutoffPosition)
        .firstOrNull { value -> value != null && value > 0 && value < rankedCount }
        ?: rankedCount.takeIf { count -> count > 10 }?.minus(6)
}

/**
 * True only while Loading, so a dropped connection never replaces a phase already shown.
 */
internal fun shouldShowLiveTrackDisconnectError(state: LiveTrack3DUiState): Boolean =
    state is LiveTrack3DUiState.Loading

class LiveTrack3DViewModel(application: Application) : AndroidViewModel(application) {
    private val client = LiveTimingWebSocketClient(application)
    private val weatherRepository = WeatherRepository(application)
    private val scheduleRepository = ScheduleRepository(application, enableLocalCache = true)
    /**
     * Set by connect and cleared by disconnect; while it is set, connect does nothing.
     */
    private var active = false
    private var connectionJob: Job? = null
    private var weatherJob: Job? = null
    /**
     * Last launch context, reused by reconnectIfNeeded and the waiting callback, and the source of
     * the start time and fallback names in updateState.
     */
    private var initialContext: LiveTimingInitialContext? = null
    private var latestRemaining: String? = null
    private var latestSummaryCutOffPosition: Int? = null
    /**
     * Wall-clock milliseconds when the remaining text last changed, 0 until timing arrives; copied
     * into each session info.
     */
    var remainingReferenceEpochMillis: Long = 0L
        private set
    /**
     * tla to position from the last row rebuild, the base for the next deltas.
     */
    private var previousPositions: Map<String, Int> = emptyMap()

    private val _uiState = MutableStateFlow<LiveTrack3DUiState>(LiveTrack3DUiState.Loading)
    val uiState: StateFlow<LiveTrack3DUiState> = _uiState.asStateFlow()

    private val _positionState = MutableStateFlow<LivePositionData?>(null)
    val positionState: StateFlow<LivePositionData?> = _positionState.asStateFlow()

    private val _drivers = MutableStateFlow<List<LiveTimingDriver>>(emptyList())
    val drivers: StateFlow<List<LiveTimingDriver>> = _drivers.asStateFlow()

    /**
     * Once this holds drivers, summary timing stops rebuilding the rows.
     */
    private val _timingBoardDrivers = MutableStateFlow<List<LiveTimingDriver>>(emptyList())
    val timingBoardDrivers: StateFlow<List<LiveTimingDriver>> = _timingBoardDrivers.asStateFlow()

    private val _timingRows = MutableStateFlow<List<LiveTrack3DTimingRow>>(emptyList())
    val timingRows: StateFlow<List<LiveTrack3DTimingRow>> = _timingRows.asStateFlow()

    private val _cutOffPosition = MutableStateFlow<Int?>(null)
    val cutOffPosition: StateFlow<Int?> = _cutOffPosition.asStateFlow()

    private val _weather = MutableStateFlow<RaceWeatherCard?>(null)
    val weather: StateFlow<RaceWeatherCard?> = _weather.asStateFlow()

    fun connect(context: LiveTimingInitialContext?) {
        // Ignored while active, so switching context needs disconnect first.
        if (active) return
        active = true
        initialContext = context
        // Clears the previous session; an empty previousPositions makes the first rebuild give
        // null deltas.
        latestRemaining = null
        latestSummaryCutOffPosition = null
        _positionState.value = null
        _drivers.value = emptyList()
        _timingBoardDrivers.value = emptyList()
        _timingRows.value = emptyList()
        _cutOffPosition.value = null
        _weather.value = null
        previousPositions = emptyMap()
        _uiState.value = initialState(context)
        loadWeather(context)
        connectionJob?.cancel()
        connectionJob = viewModelScope.launch {
            client.start(
                onData = { handleTiming(it) },
                onPosition = { handlePosition(it) },
                onTimingBoard = { handleTimingBoard(it) },
                onSystem = { handleSystem(it) },
                onDisconnect = {
                    if (active && shouldShowLiveTrackDisconnectError(_uiState.value)) {
                        _uiState.value = LiveTrack3DUiState.Error("Disconnected")
                    }
                },
                onWaitingForSession = {
                    if (active) {
                        // Returns to countdown or waiting from the stored context, dropping any
                        // live phase.
                        _uiState.value = initialState(initialContext)
                    }
                }
            )
        }
    }

    fun reconnectIfNeeded() {
        // A null last context reconnects into Waiting with blank names and no weather.
        if (!active) connect(initialContext)
    }

    fun disconnect() {
        // Cleared before the client stops, so a disconnect callback fired meanwhile finds active
        // false; the flows keep their last values.
        active = false
        connectionJob?.cancel()
        connectionJob = null
        client.disconnect()
    }

    override fun onCleared() {
        disconnect()
        super.onCleared()
    }

    /**
     * Header with status "loading" and track status "1"; Countdown only when a context exists and
     * its start lies ahead, so a null context, with start 0, gives Waiting.
     */
    private fun initialState(context: LiveTimingInitialContext?): LiveTrack3DUiState {
        val startEpoch = context?.startEpoch ?: 0L
        val sessionInfo = LiveTrack3DSessionInfo(
            raceName = context?.raceName ?: "",
            sessionName = context?.sessionName ?: "",
            sessionType = context?.sessionType ?: "",
            sessionStatus = "loading",
            trackStatus = "1",
            sessionPart = null,
            currentLap = null,
            totalLaps = null,
            remaining = null,
            startEpoch = startEpoch,
        )
        return if (context != null && startEpoch > Instant.now().epochSecond) {
            LiveTrack3DUiState.Countdown(sessionInfo)
        } else {
            LiveTrack3DUiState.Waiting(sessionInfo)
        }
    }

    /**
     * Only SessionEnded changes the state, and only while active; a system error is printed and
     * the state kept.
     */
    private fun handleSystem(message: SystemMessage) {
        when (message) {
            is SystemMessage.Welcome -> Unit
            is SystemMessage.Subscribed -> Unit
            is SystemMessage.SessionEnded -> {
                if (active) _uiState.value = LiveTrack3DUiState.Error("Session ended")
            }
            is SystemMessage.Error -> println("[LiveTiming] Ignoring system error: ${message.message}")
        }
    }

    private fun handleTiming(data: LiveTimingData) {
        val sorted = data.drivers.sortedBy { it.position }
        // Stored before the rebuild below so its cut-off sees the newest summary value.
        latestSummaryCutOffPosition = data.cutOffPosition
        _drivers.value = sorted
        if (_timingBoardDrivers.value.isEmpty()) {
            rebuildTimingRows(sorted, data)
        }
        updateState(data)
    }

    /**
     * Board timing always rebuilds, passing its own cut-off as the board value.
     */
    private fun handleTimingBoard(data: LiveTimingData) {
        val sorted = data.drivers.sortedBy { it.position }
        _timingBoardDrivers.value = sorted
        rebuildTimingRows(sorted, data)
    }

    private fun rebuildTimingRows(
        drivers: List<LiveTimingDriver>,
        data: LiveTimingData,
    ) {
        val ordered = drivers.filter { it.position > 0 }.sortedBy { it.position }
        _timingRows.value = ordered.map { driver ->
            val prevPos = previousPositions[driver.tla]
            // Positive means places gained: 5 then 3 gives 2; a tla absent from the last rebuild
            // gives null.
            val delta = if (prevPos != null) prevPos - driver.position else null
            LiveTrack3DTimingRow(driver = driver, positionDelta = delta)
        }
        // Set after the deltas so the next rebuild compares with these positions; a repeated tla
        // keeps its last position.
        previousPositions = ordered.associate { it.tla to it.position }
        // When called from handleTiming, both slots hold the same summary cut-off.
        _cutOffPosition.value = resolveLiveTrackCutoffPosition(
            drivers = ordered,
            boardCutoffPosition = data.cutOffPosition,
            summaryCutoffPosition = latestSummaryCutOffPosition,
        )
    }

    private fun updateState(data: LiveTimingData) {
        val now = Instant.now().epochSecond
        val startEpoch = initialContext?.startEpoch ?: 0L
        // Only a changed text resets the reference: "00:12:00" at t and again 5 s later still
        // refers to t.
        if (data.remaining != latestRemaining) {
            latestRemaining = data.remaining
            remainingReferenceEpochMillis = System.currentTimeMillis()
        }
        // Blank names fall back to the context; the start time comes only from the context, 0
        // without one, so Countdown needs a context.
        val sessionInfo = LiveTrack3DSessionInfo(
            raceName = data.gpName.ifBlank { initialContext?.raceName ?: "" },
            sessionName = data.sessionName.ifBlank { initialContext?.sessionName ?: "" },
            sessionType = data.sessionType,
            sessionStatus = data.sessionStatus,
            trackStatus = data.trackStatus,
            sessionPart = data.sessionPart,
            currentLap = data.currentLap,
            totalLaps = data.totalLaps,
            remaining = data.remaining,
            startEpoch = startEpoch,
            remainingReferenceEpochMillis = remainingReferenceEpochMillis,
        )
        _uiState.value = when (
            liveTrack3DStateKind(
                nowEpoch = now,
                startEpoch = startEpoch,
                status = data.sessionStatus,
                qualifying = isQualifying(data),
                sessionPart = data.sessionPart,
            )
        ) {
            LiveTrack3DStateKind.Countdown -> LiveTrack3DUiState.Countdown(sessionInfo)
            LiveTrack3DStateKind.Waiting -> LiveTrack3DUiState.Waiting(sessionInfo)
            LiveTrack3DStateKind.Result -> LiveTrack3DUiState.Result(sessionInfo)
            LiveTrack3DStateKind.Live -> LiveTrack3DUiState.Live(sessionInfo)
        }
    }

    private fun isQualifying(data: LiveTimingData): Boolean {
        return isLiveTrackQualifyingSession(
            sessionType = data.sessionType,
            sessionName = data.sessionName,
        )
    }

    /**
     * Empty drivers, a null or empty outline and a null timestamp keep the previous values, and
     * outlineLocked stays true once set; a frame with drivers but no outline keeps the earlier
     * outline.
     */
    private fun handlePosition(position: LivePositionData) {
        val current = _positionState.value
        val mergedDrivers = if (position.drivers.isNotEmpty()) position.drivers else current?.drivers.orEmpty()
        val outlineLocked = position.outlineLocked || current?.outlineLocked == true
        val outline = position.trackOutline?.takeIf { it.isNotEmpty() } ?: current?.trackOutline
        _positionState.value = LivePositionData(
            timestamp = position.timestamp ?: current?.timestamp,
            drivers = mergedDrivers,
            outlineLocked = outlineLocked,
            trackOutline = outline,
        )
    }

    private fun loadWeather(context: LiveTimingInitialContext?) {
        // Cancelled even for a null context so an old request cannot write weather for a new
        // session.
        weatherJob?.cancel()
        if (context == null) return
        weatherJob = viewModelScope.launch {
            val locale = GridOneLocale.currentBackendLocaleKey()
            // Without coordinates in the context, fall back to the race detail of the meeting.
            val coordinates = context.latitude?.let { lat ->
                context.longitude?.let { lon -> lat to lon }
            } ?: run {
                val meetingId = context.meetingId ?: return@launch
                // Cached detail first, then loadRaceDetail; a failure or a missing coordinate ends
                // the lookup with the weather left null.
                runCatching {
                    val detail = scheduleRepository.loadCachedRaceDetail(meetingId, locale)
                        ?: scheduleRepository.loadRaceDetail(meetingId, locale, context.round)
                    val lat = detail.race.latitude
                    val lon = detail.race.longitude
                    if (lat != null && lon != null) lat to lon else null
                }.getOrNull()
            } ?: return@launch

            _weather.value = runCatching {
                weatherRepository.loadCurrentWeather(coordinates.first, coordinates.second, locale)
            }.getOrNull()
        }
    }
}
