package com.daltavan.f1.feature.livetiming

import android.app.Application
import android.content.Intent
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.daltavan.f1.data.remote.LiveTimingWebSocketClient

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LiveTimingViewModel(application: Application) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow<LiveTimingUiState>(LiveTimingUiState.Disconnected)
    val uiState: StateFlow<LiveTimingUiState> = _uiState.asStateFlow()

    private val _availability = MutableStateFlow<Availability>(Availability.Unknown)
    val availability: StateFlow<Availability> = _availability.asStateFlow()

    private var availabilityJob: Job? = null

    init {
        // Seed UI state from the process-lifetime service state.
        _uiState.value = LiveTimingService.state.value
        // Restore in-progress states if the service is mid-flight on recreation.
        val svcState = LiveTimingService.state.value
        if (svcState is LiveTimingUiState.Connected || svcState is LiveTimingUiState.Connecting ||
            svcState is LiveTimingUiState.Negotiating) {
            _uiState.value = svcState
        }
        // Keep UI state in step with the service for the lifetime of this ViewModel.
        viewModelScope.launch {
            LiveTimingService.state.collect { _uiState.value = it }
        }
    }

    fun start() {
        val ctx = getApplication<Application>()
        val intent = Intent(ctx, LiveTimingService::class.java).apply {
            action = "com.daltavan.f1.livetiming.CONNECT"
        }
        // On Android O and later the service must promote itself to the foreground soon after this
        // start.
        ContextCompat.startForegroundService(ctx, intent)
    }

    fun start(initialContext: LiveTimingInitialContext?) {
        val ctx = getApplication<Application>()
        val intent = Intent(ctx, LiveTimingService::class.java).apply {
            action = "com.daltavan.f1.livetiming.CONNECT"
            // A null context sends the same intent as start() with no arguments.
            initialContext?.let {
                // Optional fields are only put when non-null, so an absent key tells the service
                // the value is unknown.
                putExtra("session_start_epoch", it.startEpoch)
                it.endEpoch?.let { end -> putExtra("session_end_epoch", end) }
                putExtra("race_name", it.raceName)
                it.circuitId?.let { id -> putExtra("circuit_id", id) }
                putExtra("circuit_name", it.circuitName)
                it.countryName?.let { name -> putExtra("country_name", name) }
                putExtra("session_name", it.sessionName)
                putExtra("session_type", it.sessionType)
                it.latitude?.let { lat -> putExtra("session_latitude", lat) }
                it.longitude?.let { lng -> putExtra("session_longitude", lng) }
                it.meetingId?.let { id -> putExtra("session_meeting_id", id) }
                it.round?.let { r -> putExtra("session_round", r) }
            }
        }
        ContextCompat.startForegroundService(ctx, intent)
    }

    fun stop() {
        val ctx = getApplication<Application>()
        // Ask the running service to disconnect, then stop it.
        ctx.startService(Intent(ctx, LiveTimingService::class.java).apply {
            action = "com.daltavan.f1.livetiming.DISCONNECT"
        })
        // The disconnect intent is sent before the stop so the service can close its connection
        // first.
        ctx.stopService(Intent(ctx, LiveTimingService::class.java))
    }

    /**
     * Checks whether a live session is currently available. Skips the check when a result is
     * already available or a check is in flight, unless [force] is set.
     */
    fun checkAvailability(force: Boolean = false) {
        // If service is already connected in the background, just mark as Available.
        if (LiveTimingService.state.value is LiveTimingUiState.Connected) {
            // This runs even when force is set, so a connected service never triggers a fresh
            // negotiation.
            _availability.value = Availability.Available
            return
        }
        // Skip if we already have a result or a check is running.
        if (!force &&
            (_availability.value == Availability.Available || _availability.value == Availability.Checking)) {
            return
        }
        // Don't restart an in-progress check unless forced.
        if (!force && _availability.value == Availability.Checking) return
        _availability.value = Availability.Checking
        // A forced call replaces any check still running, so only the newest check launches.
        availabilityJob?.cancel()
        availabilityJob = viewModelScope.launch {
            try {
                // Negotiation runs on Dispatchers.IO, keeping it off the main thread.
                val active = withContext(Dispatchers.IO) {
                    LiveTimingWebSocketClient(getApplication()).negotiate().available
                }
                Log.d("LiveTimingViewModel", "checkAvailability result: available=$active")
                _availability.value = if (active) Availability.Available else Availability.Unavailable
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Log.w("LiveTimingViewModel", "checkAvailability failed: ${e.message}", e)
                // Any failure other than cancellation counts as unavailable, so the value never
                // stays Checking after the check ends.
                _availability.value = Availability.Unavailable
            }
        }
    }

    companion object {
        private const val TAG = "LiveTimingViewModel"
    }
}
