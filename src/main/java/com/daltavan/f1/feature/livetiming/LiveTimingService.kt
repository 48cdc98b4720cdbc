package com.daltavan.f1.feature.livetiming

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.daltavan.f1.data.remote.LivePositionData
import com.daltavan.f1.data.remote.LiveTimingData
import com.daltavan.f1.data.remote.LiveTimingWebSocketClient
import com.daltavan.f1.data.remote.SystemMessage
import com.daltavan.f1.notification.LiveTimingNotifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Foreground service that holds the live timing WebSocket connection.
 */
class LiveTimingService : Service() {

    private var webSocketClient: LiveTimingWebSocketClient? = null
    private var serviceScope: CoroutineScope? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    // Live countdown ticker: refreshes the notification once per second.
    private var livingTickerJob: Job? = null
    /** Highest remaining-seconds value seen in the current session. */
    @Volatile private var observedMaxRemainingSec: Int = 0
    /** Elapsed-realtime instant of the last parsed remaining value. */
    @Volatile private var snapshotElapsedRealtimeMs: Long = SystemClock.elapsedRealtime()
    @Volatile private var lastObservedSessionName: String? = null
    @Volatile private var lastObservedSessionPart: Int? = null

    // Flag to prevent post-stopSelf state emissions
    @Volatile private var isDestroying: Boolean = false
    // Whether startForeground() was successfully called (guards stopForeground in onDestroy)
    private var notificationShown: Boolean = false
    // Consecutive live outline mismatches
    private var positionMismatchCount: Int = 0
    private var overlayManager: LiveTimingOverlayManager? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")
        LiveTimingNotifier.ensureChannel(this)
        serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        overlayManager = LiveTimingOverlayManager(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent is handled as a disconnect and stops the service.
        val action = intent?.action ?: ACTION_DISCONNECT
        // Extras are read for every action, disconnect included, and stored only when present.
        // Values from an earlier start stay in the companion otherwise; -1 marks missing, so
        // negative numbers are ignored.
        Log.d(TAG, "onStartCommand action=$action flags=$flags startId=$startId")

        // Extract race metadata from intent (-1 marks a missing value)
        intent?.getLongExtra(EXTRA_SESSION_START, -1L)?.takeIf { it >= 0 }?.let { sessionStartEpoch = it }
        intent?.getLongExtra(EXTRA_SESSION_END, -1L)?.takeIf { it >= 0 }?.let { sessionEndEpoch = it }
        intent?.getStringExtra(EXTRA_RACE_NAME)?.let { sessionRaceName = it }
        intent?.getStringExtra(EXTRA_CIRCUIT_ID)?.let { sessionCircuitId = it }
        intent?.getStringExtra(EXTRA_CIRCUIT_NAME)?.let { sessionCircuitName = it }
        intent?.getStringExtra(EXTRA_COUNTRY_NAME)?.let { sessionCountryName = it }
        intent?.getStringExtra(EXTRA_SESSION_NAME)?.let { sessionSessionName = it }
        intent?.getStringExtra(EXTRA_SESSION_TYPE)?.let { sessionSessionType = it }
        // hasExtra sentinel so we can distinguish "0.0" from "unset"
        if (intent?.hasExtra(EXTRA_LATITUDE) == true) {
            // An explicit NaN clears the stored coordinate; a missing extra keeps the old one.
            intent.getDoubleExtra(EXTRA_LATITUDE, Double.NaN).let { sessionLatitude = if (it.isNaN()) null else it }
        }
        if (intent?.hasExtra(EXTRA_LONGITUDE) == true) {
            intent.getDoubleExtra(EXTRA_LONGITUDE, Double.NaN).let { sessionLongitude = if (it.isNaN()) null else it }
        }
        intent?.getIntExtra(EXTRA_MEETING_ID, -1)?.takeIf { it >= 0 }?.let { sessionMeetingId = it }
        intent?.getIntExtra(EXTRA_ROUND, -1)?.takeIf { it >= 0 }?.let { sessionRound = it }

        when (action) {
            ACTION_CONNECT -> {
                try {
                    Log.d(TAG, "Calling startForeground")
                    // On failure the service stops before notificationShown is set, so onDestroy
                    // skips stopForeground.
                    startForeground(LiveTimingNotifier.NOTIFICATION_ID, LiveTimingNotifier.buildConnectingNotification(this))
                    Log.d(TAG, "startForeground succeeded")
                } catch (e: Exception) {
                    Log.e(TAG, "startForeground failed", e)
                    stopSelf()
                    return START_NOT_STICKY
                }
                // Set only after startForeground returned; the refresh path and the ticker check
                // it.
                notificationShown = true
                startConnection()
                startLivingTicker()
                // The floating banner follows the same state flow; without overlay permission show() fails and returns false.
                overlayManager?.let { it.show(it.createContent(state)) }
            }
            ACTION_DISCONNECT -> {
                Log.d(TAG, "Disconnect requested")
                stopSelf()
            }
        }

        // START_NOT_STICKY: the system does not restart the service after it is killed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        Log.d(TAG, "Service destroyed")
        // Set first so callbacks fired by the disconnect below see it and emit nothing.
        isDestroying = true
        livingTickerJob?.cancel()
        livingTickerJob = null
        // Runs before the scope is cancelled and leaves positionState null after teardown.
        stopConnection()
        serviceScope?.cancel()
        serviceScope = null

        // Hide overlay and release manager
        overlayManager?.hide()
        overlayManager = null

        // Only stop foreground (removing the notification) if startForeground succeeded.
        if (notificationShown) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            notificationShown = false
        }
        // Also cancel the notification directly.
        LiveTimingNotifier.cancel(this)
        // Final observable transition to the Disconnected state.
        _state.value = LiveTimingUiState.Disconnected
        super.onDestroy()
    }

    private fun startConnection() {
        // Don't create duplicate connections
        if (webSocketClient?.isConnected == true) return

        val client = webSocketClient ?: LiveTimingWebSocketClient(this).also {
            webSocketClient = it
            // Expose the same instance through the companion for sendRequestOutline
            sharedWebSocketClient = it
        }

        // Cleared before start so positions from an earlier connection are not merged into the new
        // stream.
        resetPositionCache()
        _state.value = LiveTimingUiState.Negotiating

        client.start(
            onData = { data ->
                onDataReceived(data)
            },
            onPosition = { data ->
                onPositionReceived(data)
            },
            onSystem = { message ->
                Log.d(TAG, "System message: $message")
                // Guard: don't emit state changes if service is being stopped
                if (isDestroying) return@start
                when (message) {
                    is SystemMessage.SessionEnded -> {
                        _state.value = LiveTimingUiState.SessionEnded
                        // Stop the service on the main thread
                        mainHandler.post { stopSelf() }
                    }
                    is SystemMessage.Error -> {
                        // An error does not replace WaitingForSession.
                        if (_state.value !is LiveTimingUiState.WaitingForSession) {
                            _state.value = LiveTimingUiState.Error(message.message)
                        }
                    }
                    else -> Unit
                }
            },
            onDisconnect = {
                if (!isDestroying) _state.value = LiveTimingUiState.Disconnected
            },
            onWaitingForSession = { _ ->
                if (!isDestroying) {
                    // Missing metadata shows as empty strings and a start epoch of 0.
                    _state.value = LiveTimingUiState.WaitingForSession(
                        raceName = sessionRaceName.orEmpty(),
                        circuitId = sessionCircuitId,
                        circuitName = sessionCircuitName.orEmpty(),
                        countryName = sessionCountryName.orEmpty(),
                        sessionName = sessionSessionName.orEmpty(),
                        startEpoch = sessionStartEpoch ?: 0L,
                    )
                    refreshLivingNotification() // ensure initial text before ticker picks up
                }
            }
        )
    }

    private fun onDataReceived(data: LiveTimingData) {
        if (isDestroying) return

        // Reset tracking on session boundary change (different session name or part number).
        val sessionChanged =
            lastObservedSessionName != data.sessionName ||
            lastObservedSessionPart != data.sessionPart
        // Both fields start null, so the first update resets the maximum unless its name and part
        // are both null.
        if (sessionChanged) {
            observedMaxRemainingSec = 0
            lastObservedSessionName = data.sessionName
            lastObservedSessionPart = data.sessionPart
        }

        // Keep the highest remaining value seen in this session and note when it was parsed.
        LiveTimingProgressCalculator.parseRemainingSeconds(data.remaining)?.let { remaining ->
            if (remaining > observedMaxRemainingSec) {
                observedMaxRemainingSec = remaining
            }
            // The time moves only when remaining parses; an unparsable value leaves the earlier
            // snapshot time in place.
            snapshotElapsedRealtimeMs = SystemClock.elapsedRealtime()
        }

        _state.value = LiveTimingUiState.Connected(data)
        refreshLivingNotification()
    }

    /**
     * Start the 1s refresh ticker that keeps the notification up to date
     * between incoming updates.
     */
    private fun startLivingTicker() {
        livingTickerJob?.cancel()
        // No ticker starts once onDestroy has cleared the scope.
        livingTickerJob = serviceScope?.launch {
            while (isActive && !isDestroying) {
                // The delay comes before the refresh, so the first tick lands one second after
                // start; while no notification is shown the loop keeps waiting.
                delay(1_000L)
                if (!notificationShown || isDestroying) continue
                refreshLivingNotification()
            }
        }
    }

    private fun refreshLivingNotification() {
        if (!notificationShown || isDestroying) return
        LiveTimingNotifier.update(
            this,
            _state.value,
            snapshotElapsedRealtimeMs = snapshotElapsedRealtimeMs,
        )
    }

    private fun onPositionReceived(positionData: LivePositionData) {
        if (isDestroying) return

        val current = _positionState.value

        // Merge strategy:
        // 1. timestamp: prefer new, fallback to old (null on first emission)
        // 2. drivers: prefer new if non-empty, else old
        // 3. outlineLocked: preserve if already locked
        // 4. trackOutline: if new is null/empty, fall back to the old trackOutline
        val mergedTimestamp = positionData.timestamp ?: current?.timestamp
        // An empty driver map counts as "no update", so this path never clears drivers; only
        // resetPositionCache does.
        val mergedDrivers = if (positionData.drivers.isEmpty()) {
            current?.drivers ?: emptyMap()
        } else {
            positionData.drivers
        }
        // The lock is sticky across merges; only the rejection path clears it.
        val mergedLocked = positionData.outlineLocked || current?.outlineLocked == true
        // ifEmpty covers an empty new outline and the elvis covers a null one; both fall back to
        // the old outline, which may itself be null.
        val mergedTrackOutline = positionData.trackOutline?.ifEmpty { current?.trackOutline }
            ?: current?.trackOutline

        val mergedData = LivePositionData(
            timestamp = mergedTimestamp,
            drivers = mergedDrivers,
            outlineLocked = mergedLocked,
            trackOutline = mergedTrackOutline,
        )

        // Rejection needs OUTLINE_MISMATCH_THRESHOLD (2) consecutive mismatches; the first one
        // still publishes the merged outline. Only an accepted update with both an outline and
        // drivers resets the counter, so updates lacking either leave it unchanged.
        if (mergedData.trackOutline?.isNotEmpty() == true && shouldRejectOutline(mergedData)) {
            positionMismatchCount += 1
            Log.w(
                TAG,
                "Live track outline mismatch detected ($positionMismatchCount/$OUTLINE_MISMATCH_THRESHOLD)",
            )
            // The counter is not reset here, so every further mismatch drops the outline at once.
            // The published state then has no outline, so later updates without one keep it null.
            if (positionMismatchCount >= OUTLINE_MISMATCH_THRESHOLD) {
                // After the threshold, drop the outline and its lock while keeping
                // timestamp and driver positions.
                _positionState.value = LivePositionData(
                    timestamp = mergedData.timestamp,
                    drivers = mergedData.drivers,
                    outlineLocked = false,
                    trackOutline = null,
                )
                return
            }
        } else if (mergedData.trackOutline?.isNotEmpty() == true && mergedData.drivers.isNotEmpty()) {
            positionMismatchCount = 0
        }

        _positionState.value = mergedData
    }

    private fun stopConnection() {
        webSocketClient?.disconnect()
        webSocketClient = null
        // Cleared with the instance field so sendRequestOutline no longer reaches a disconnected
        // client.
        sharedWebSocketClient = null
        resetPositionCache()
    }

    private fun resetPositionCache() {
        positionMismatchCount = 0
        _positionState.value = null
    }

    /**
     * Reports a mismatch when too few drivers fall inside the outline bounds expanded by 0.35.
     * With 20 drivers the minimum is (20 × 0.25).toInt() = 5, so the outline is rejected when 5 or
     * fewer are inside. With 3 drivers the floor of 1 applies, so it is rejected when at most 1 is
     * inside.
     */
    private fun shouldRejectOutline(positionData: LivePositionData): Boolean {
        val outline = positionData.trackOutline ?: return false
        // Outlines under 4 points and fewer than 3 drivers never count as a mismatch.
        if (outline.size < MIN_OUTLINE_POINTS) return false

        val drivers = positionData.drivers.values
        if (drivers.size < MIN_DRIVER_POINTS_FOR_MISMATCH) return false

        val outlineBounds = PositionBounds.fromOutline(outline) ?: return false
        val expandedBounds = outlineBounds.expanded(expansion = 0.35f)
        val visibleDriverCount = drivers.count { expandedBounds.includes(it) }
        val minimumVisibleDrivers = maxOf(1, (drivers.size * MIN_VISIBLE_DRIVER_RATIO).toInt())

        // The comparison is strict, so exactly the minimum still counts as a mismatch.
        if (visibleDriverCount > minimumVisibleDrivers) return false

        val driverBounds = PositionBounds.fromDrivers(drivers)
        Log.w(
            TAG,
            "Rejecting cached live track outline candidate: outline=${outlineBounds.short()} " +
                "expanded=${expandedBounds.short()} drivers=${driverBounds?.short() ?: "none"} " +
                "driverCount=${drivers.size} visibleCount=$visibleDriverCount " +
                "minVisible=$minimumVisibleDrivers",
        )
        return true
    }

    /**
     * Delay service stop to allow final emissions to be observed before teardown.
     */
    private fun stopServiceAfterDelay() {
        mainHandler.postDelayed({
            // Skips stopSelf when teardown already began during the 3 s wait.
            if (!isDestroying) {
                stopSelf()
            }
        }, 3_000L)
    }

    companion object {
        private const val TAG = "LiveTimingService"

        const val ACTION_CONNECT = "com.daltavan.f1.livetiming.CONNECT"
        const val ACTION_DISCONNECT = "com.daltavan.f1.livetiming.DISCONNECT"

        // Intent extras for race metadata
        const val EXTRA_SESSION_START = "session_start_epoch"
        const val EXTRA_SESSION_END = "session_end_epoch"
        const val EXTRA_RACE_NAME = "race_name"
        const val EXTRA_CIRCUIT_ID = "circuit_id"
        const val EXTRA_CIRCUIT_NAME = "circuit_name"
        const val EXTRA_COUNTRY_NAME = "country_name"
        const val EXTRA_SESSION_NAME = "session_name"
        const val EXTRA_SESSION_TYPE = "session_type"
        const val EXTRA_LATITUDE = "session_latitude"
        const val EXTRA_LONGITUDE = "session_longitude"
        const val EXTRA_MEETING_ID = "session_meeting_id"
        const val EXTRA_ROUND = "session_round"
        private const val MIN_OUTLINE_POINTS = 4
        private const val MIN_DRIVER_POINTS_FOR_MISMATCH = 3
        private const val MIN_VISIBLE_DRIVER_RATIO = 0.25f
        private const val OUTLINE_MISMATCH_THRESHOLD = 2

        /**
         * Static state flow — shared across service instances.
         */
        private val _state = MutableStateFlow<LiveTimingUiState>(LiveTimingUiState.Disconnected)
        /**
         * Companion flows outlive each service instance; onDestroy leaves this at Disconnected.
         */
        val state: StateFlow<LiveTimingUiState> = _state.asStateFlow()

        /**
         * Live position data state flow. Null until positions arrive.
         *
         * Merge strategy in onPositionReceived():
         * - timestamp: keep old if new is null
         * - drivers: keep old if new is empty
         * - outlineLocked: stays true once locked, unless the outline is rejected
         * - trackOutline: keep old if new is null or empty
         */
        private val _positionState = MutableStateFlow<LivePositionData?>(null)
        val positionState: StateFlow<LivePositionData?> = _positionState.asStateFlow()

        /** Circuit id of the current session, from the start intent. */
        var sessionCircuitId: String? = null

        /** Circuit name of the current session. */
        var sessionCircuitName: String? = null

        /** Country name of the current session. */
        var sessionCountryName: String? = null

        /** Race name of the current session. */
        var sessionRaceName: String? = null

        /** Session type of the current session. */
        var sessionSessionType: String? = null

        /** Session name of the current session. */
        var sessionSessionName: String? = null

        /** Start time of the current session (epoch). */
        var sessionStartEpoch: Long? = null

        /** End time of the current session (epoch). */
        var sessionEndEpoch: Long? = null

        /** Track resource ID for the current session. */
        var sessionTrackRes: Int = 0

        /** Latitude of the circuit. */
        var sessionLatitude: Double? = null

        /** Longitude of the circuit. */
        var sessionLongitude: Double? = null

        /** Meeting id of the current session. */
        var sessionMeetingId: Int? = null

        /** Round number within the season. */
        var sessionRound: Int? = null

        /**
         * Shared WebSocket client reference; set in startConnection(), cleared in stopConnection().
         */
        var sharedWebSocketClient: LiveTimingWebSocketClient? = null

        /**
         * Forwards an outline request to the shared WebSocket client, if one is active.
         */
        fun sendRequestOutline() {
            // Does nothing when no client is set.
            sharedWebSocketClient?.sendRequestOutline()
        }
    }
}
