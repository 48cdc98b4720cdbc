/*
 * Keeps one server-streaming live-timing subscription open over Connect RPC and turns its events
 * into callbacks. It reconnects with jittered backoff when the stream fails. connect and start
 * both reset state through disconnect, store a Callbacks set and launch runLoop on an IO
 * supervisor scope. runLoop gets a token, opens a stream and sends one SubscribeRequest, then
 * passes each event to handleEvent while a watchdog closes silent streams. A generation counter
 * shared by disconnect, triggerFastReconnect, cleanupStream and the handlers makes work tied to a
 * superseded stream do nothing. Network changes and the app returning to the foreground cut waits
 * short.
 */
package com.daltavan.f1.data.remote

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.connectrpc.Code
import com.connectrpc.ServerOnlyStreamInterface
import f1.live.v1.Live
import f1.live.v1.LiveServiceClientInterface
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.json.JSONArray

/**
 * With no appContext, registerNetworkCallback returns early, so neither the network callback nor
 * the process lifecycle observer is installed and isNetworkAvailable stays true.
 */
class LiveTimingWebSocketClient(
    private val appContext: Context? = null,
    private val rpcClient: LiveServiceClientInterface = LiveConnectClientFactory.create(),
) {
    /**
     * ignoreUnknownKeys lets payloads carry fields that LiveTimingData or LivePositionData lack
     * without failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * SupervisorJob keeps a failing child, such as a sleep job or watchdog, from cancelling the
     * scope and its other children.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val coordinator = SessionCoordinator(rpcClient)

    /**
     * Holds the stream being read so disconnect and triggerFastReconnect can close it from outside
     * runLoop.
     */
    private var activeStream: ServerOnlyStreamInterface<Live.SubscribeRequest, Live.LiveEvent>? = null

    private var runnerJob: Job? = null
    private var sleepJob: Job? = null
    private var streamJob: Job? = null
    private var callbacks: Callbacks? = null
    private var currentToken: String? = null
    /**
     * Epoch milliseconds. A value of 0 forces renegotiation, and Long.MAX_VALUE marks a
     * caller-supplied token as never expiring.
     */
    private var currentTokenExpiresAtMs: Long = 0
    private var retryAttempt = 0
    /**
     * Cleared by disconnect and by a SESSION_ENDED event, which ends runLoop and stops
     * cleanupStream from calling onDisconnect.
     */
    private var shouldRun = false
    var isConnected = false
        private set

    var currentEnvironment = LiveTimingEnvironment.Production
        private set
    var availableTopics: List<String> = emptyList()
        private set

    /**
     * Set when a stream opens and on each event. watchdog measures silence from it.
     */
    private var lastEventAtMs: Long = 0
    @Volatile
    private var forceReconnect = false
    private val connectionGuard = LiveTimingConnectionGuard()
    // Each connection attempt gets a new generation; events and callbacks of older ones are ignored.
    private var currentGeneration = java.util.concurrent.atomic.AtomicLong(0)

    // Network callback
    private var networkCallback: android.net.ConnectivityManager.NetworkCallback? = null
    private var isNetworkAvailable = true
    private var lifecycleObserver: DefaultLifecycleObserver? = null

    /**
     * Negotiates against production only, since the debug flag is false. For example,
     * tokenExpiresIn 300 sets expiry to now plus 300000 ms, while a null or negative value sets it
     * to now, so resolveToken negotiates again next time.
     */
    suspend fun negotiate(): NegotiateResult =
        resolveLiveTimingEnvironment(false) { environment ->
            withContext(Dispatchers.IO) { coordinator.negotiate(environment) }
        }.also {
            currentEnvironment = it.environment
            availableTopics = it.result.availableTopics.orEmpty()
            currentToken = it.result.connectionToken
            currentTokenExpiresAtMs = System.currentTimeMillis() + (it.result.tokenExpiresIn?.coerceAtLeast(0) ?: 0) * 1000L
        }.result

    fun connect(
        token: String,
        onData: (LiveTimingData) -> Unit,
        onPosition: (LivePositionData) -> Unit = {},
        onTimingBoard: (LiveTimingData) -> Unit = {},
        onSystem: (SystemMessage) -> Unit,
        onDisconnect: () -> Unit = {},
    ) {
        // Tearing down first ends any previous runner, stream and callback registration before the
        // new state is stored.
        disconnect()
        callbacks = Callbacks(onData, onPosition, onTimingBoard, onSystem, onDisconnect, {})
        currentToken = token
        // The supplied token is reused until an UNAUTHENTICATED result clears it, after which
        // resolveToken negotiates.
        currentTokenExpiresAtMs = Long.MAX_VALUE
        shouldRun = true
        registerNetworkCallback()
        runnerJob = scope.launch { runLoop() }
    }

    fun start(
        onData: (LiveTimingData) -> Unit,
        onPosition: (LivePositionData) -> Unit = {},
        onTimingBoard: (LiveTimingData) -> Unit = {},
        onSystem: (SystemMessage) -> Unit,
        onDisconnect: () -> Unit = {},
        onWaitingForSession: (retryAfterSeconds: Int) -> Unit = {},
    ) {
        // currentToken was cleared by disconnect, so the first resolveToken call negotiates.
        disconnect()
        callbacks = Callbacks(onData, onPosition, onTimingBoard, onSystem, onDisconnect, onWaitingForSession)
        shouldRun = true
        registerNetworkCallback()
        runnerJob = scope.launch { runLoop() }
    }

    fun disconnect() {
        // shouldRun is cleared before anything is cancelled, so runLoop swallows the resulting
        // cancellation and cleanupStream skips onDisconnect. The generation bump makes events
        // already in flight do nothing.
        shouldRun = false
        isConnected = false
        currentGeneration.incrementAndGet()
        connectionGuard.invalidate()
        sleepJob?.cancel()
        sleepJob = null
        streamJob?.cancel()
        streamJob = null
        activeStream?.let {
            // receiveClose is suspending and disconnect is not, so the close runs on the scope,
            // and any failure is discarded.
            scope.launch { runCatching { it.receiveClose() } }
        }
        activeStream = null
        runnerJob?.cancel()
        runnerJob = null
        unregisterNetworkCallback()
        callbacks = null
        currentToken = null
        currentTokenExpiresAtMs = 0
    }

    private suspend fun runLoop() {
        // Counts consecutive failures for fullJitter. In this loop it returns to 0 only on a
        // forced reconnect.
        var attempt = 0
        while (scope.isActive && shouldRun) {
            // While offline, the loop polls every 500 ms. onAvailable ends the sleep early through
            // triggerFastReconnect.
            if (!isNetworkAvailable) {
                interruptibleSleep(500)
                continue
            }
            val token = try { resolveToken() } catch (e: SessionUnavailableException) {
                callbacks?.onWaitingForSession?.invoke(e.retryAfterSeconds)
                callbacks?.onSystem?.invoke(SystemMessage.Error("Session unavailable"))
                // Waits at least 5 seconds: a retryAfterSeconds of 2 waits 5000 ms, and 30 waits
                // 30000 ms.
                interruptibleSleep(e.retryAfterSeconds.coerceAtLeast(5) * 1000L)
                continue
            } catch (e: CancellationException) { throw e } catch (_: Exception) { interruptibleSleep(fullJitter(++attempt)); continue }

            // Incremented before the stream opens, so anything still tied to an earlier stream now
            // fails the generation check.
            val generation = currentGeneration.incrementAndGet()
            val stream = try {
                rpcClient.subscribe(mapOf("authorization" to listOf("Bearer $token")))
            } catch (_: Exception) { interruptibleSleep(fullJitter(++attempt)); continue }

            // Only the negotiated namespace and the three DEFAULT_TOPICS are requested.
            // availableTopics plays no part here.
            val request = Live.SubscribeRequest.newBuilder().setNamespace(currentEnvironment.toProto()).addAllTopics(DEFAULT_TOPICS).build()
            val sentResult = stream.sendAndClose(request)
            if (sentResult.isFailure) {
                attempt++
                if (sentResult.exceptionOrNull()?.asConnectCode() == Code.UNAUTHENTICATED) {
                    coordinator.invalidate(currentEnvironment)
                    currentToken = null
                    currentTokenExpiresAtMs = 0
                }
                interruptibleSleep(fullJitter(attempt))
                continue
            }

            isConnected = true
            activeStream = stream
            retryAttempt = 0
            lastEventAtMs = System.currentTimeMillis()
            // Welcome is emitted locally once the request is sent, before any event from the
            // server arrives.
            callbacks?.onSystem?.invoke(SystemMessage.Welcome)

            streamJob?.cancel()
            // The watchdog is bound to this stream's generation and stops checking once that
            // generation is superseded.
            streamJob = scope.launch { watchdog(stream, generation) }
            try {
                for (event in stream.responseChannel()) {
                    // A fast reconnect bumps the generation, so the loop stops at the next event
                    // even if the channel is still open.
                    if (!shouldRun || generation != currentGeneration.get()) break
                    lastEventAtMs = System.currentTimeMillis()
                    handleEvent(event, generation)
                }
            } catch (e: CancellationException) { if (shouldRun) throw e } catch (e: Exception) { handleStreamError(e, generation) } finally { cleanupStream(generation) }

            if (!shouldRun) return
            // A forced reconnect skips the backoff and restarts the failure count.
            if (forceReconnect) { forceReconnect = false; attempt = 0; continue }
            interruptibleSleep(fullJitter(++attempt))
        }
    }

    private suspend fun resolveToken(): String {
        // The cached token is reused until it expires. A negotiation without a token raises
        // IllegalStateException, which runLoop handles with backoff.
        currentToken?.takeIf { currentTokenExpiresAtMs > System.currentTimeMillis() }?.let { return it }
        return negotiate().connectionToken ?: error("No live token")
    }

    private fun cleanupStream(generation: Long) {
        streamJob?.cancel()
        streamJob = null
        // Only the current generation may clear activeStream or report a disconnect, so a
        // superseded stream cannot undo newer state.
        if (generation == currentGeneration.get()) activeStream = null
        isConnected = false
        if (shouldRun && generation == currentGeneration.get()) callbacks?.onDisconnect?.invoke()
    }

    // Closes the stream once no event has arrived for 25 seconds.
    internal suspend fun watchdog(stream: ServerOnlyStreamInterface<Live.SubscribeRequest, Live.LiveEvent>, generation: Long) {
        // The check runs every 5 seconds, so a silent stream is closed between about 25 and 30
        // seconds after its last event.
        while (true) {
            if (!coroutineContext.isActive || !shouldRun || generation != currentGeneration.get()) return
            delay(5000)
            if (System.currentTimeMillis() - lastEventAtMs >= 25_000) break
        }
        // Closing ends the response channel. runLoop then leaves its read loop, cleans up and
        // backs off.
        stream.receiveClose()
    }

    private fun handleEvent(event: Live.LiveEvent, generation: Long) {
        if (generation != currentGeneration.get()) return
        when (event.payloadCase) {
            Live.LiveEvent.PayloadCase.DATA -> handleData(event.data)
            Live.LiveEvent.PayloadCase.SYSTEM -> handleSystem(event.system)
            Live.LiveEvent.PayloadCase.SERVER_HINT -> if (event.serverHint.action ==
                Live.ServerHint.Action.SERVER_DRAINING) scope.launch { delay(Random.nextLong(500, 2001)); if (shouldRun) triggerFastReconnect() }
            Live.LiveEvent.PayloadCase.HEARTBEAT, Live.LiveEvent.PayloadCase.PAYLOAD_NOT_SET -> Unit
        }
    }

    private fun handleData(event: Live.LiveDataEvent) {
        // Payloads are UTF-8 JSON. Decode failures are dropped silently by runCatching.
        val racePayload = event.data.toByteArray()
        when (event.topic) {
            Live.Topic.LIVE_TIMING, Live.Topic.LIVE_TIMING_BOARD -> runCatching {
                json.decodeFromString(LiveTimingData.serializer(), racePayload.decodeToString())
            }.onSuccess {
                // Both topics decode to LiveTimingData. The topic decides which callback receives
                // the result.
                if (event.topic == Live.Topic.LIVE_TIMING_BOARD) callbacks?.onTimingBoard?.invoke(it)
                else callbacks?.onData?.invoke(it)
            }
            Live.Topic.LIVE_POSITION -> runCatching {
                json.decodeFromString(LivePositionData.serializer(), racePayload.decodeToString())
            }.onSuccess { callbacks?.onPosition?.invoke(it) }
            else -> Unit
        }
    }

    private fun handleSystem(system: Live.SystemEvent) {
        when (system.type) {
            Live.SystemEvent.Type.OUTLINE -> {
                runCatching {
                    val outer = JSONArray(system.outline.toByteArray().decodeToString())
                    // Given [[1,"x"],5,[3,4]], this yields [[1,0],[3,4]]: entries that are not
                    // arrays are skipped, and non-numeric values read as 0 through optInt.
                    List(outer.length()) { i -> outer.optJSONArray(i)?.let { List(it.length()) { j -> it.optInt(j) } } }.filterNotNull()
                }.getOrNull()?.let { callbacks?.onPosition?.invoke(LivePositionData(outlineLocked = true, trackOutline = it)) }
            }
            // Stops the client after the current stream ends. The outer loop returns without
            // backing off.
            Live.SystemEvent.Type.SESSION_ENDED -> { callbacks?.onSystem?.invoke(SystemMessage.SessionEnded(system.message)); shouldRun = false }
            Live.SystemEvent.Type.ERROR -> callbacks?.onSystem?.invoke(SystemMessage.Error(system.message))
            Live.SystemEvent.Type.SUBSCRIBED -> callbacks?.onSystem?.invoke(SystemMessage.Subscribed(system.topicsList.map { it.topicName() }))
            // A server WELCOME is forwarded too, so onSystem can see Welcome twice for one stream.
            Live.SystemEvent.Type.WELCOME -> callbacks?.onSystem?.invoke(SystemMessage.Welcome)
            else -> Unit
        }
    }

    private fun handleStreamError(error: Throwable, generation: Long) {
        if (generation != currentGeneration.get()) return
        // Invalidation mirrors the send-failure path, so the next pass renegotiates.
        if ((error as? com.connectrpc.ConnectException)?.code == Code.UNAUTHENTICATED) { coordinator.invalidate(currentEnvironment); currentToken = null; currentTokenExpiresAtMs = 0 }
        callbacks?.onError?.invoke(error)
    }

    private fun Throwable.asConnectCode(): Code? = (this as? com.connectrpc.ConnectException)?.code

    private fun triggerFastReconnect() {
        // The flag tells runLoop to skip backoff. Cancelling sleepJob wakes a waiting
        // interruptibleSleep, closing the stream ends the read loop, and the generation bump makes
        // cleanupStream skip onDisconnect.
        forceReconnect = true
        sleepJob?.cancel()
        sleepJob = null
        streamJob?.cancel()
        streamJob = null
        activeStream?.let { scope.launch { runCatching { it.receiveClose() } } }
        activeStream = null
        currentGeneration.incrementAndGet()
    }

    /**
     * The delay runs as its own job so triggerFastReconnect can cut it short without cancelling
     * the runner. A cancelled runner gets its CancellationException from join, which ends it.
     */
    private suspend fun interruptibleSleep(delayMs: Long) {
        // Any earlier sleep is cancelled so that only one sleepJob exists for triggerFastReconnect
        // to cancel.
        sleepJob?.cancel()
        sleepJob = scope.launch { delay(delayMs) }
        sleepJob?.join()
        sleepJob = null
    }

    private fun fullJitter(attempt: Int): Long {
        // Worked values: attempt 1 gives a cap of 2000 ms and attempt 3 gives 8000 ms. From
        // attempt 5 on, 32000 is capped to 30000. The result is uniform from 0 up to and including
        // the cap.
        val cap = minOf(30_000.0, 2.0.pow(minOf(attempt, 5)) * 1_000.0)
        return Random.nextLong(0, cap.toLong().coerceAtLeast(1) + 1)
    }

    private fun registerNetworkCallback() {
        val context = appContext ?: return
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager ?: return
        val cb = object : android.net.ConnectivityManager.NetworkCallback() {
            // Losing the last available network marks the device offline, so runLoop waits
            // instead of retrying until onAvailable.
            private val networks = mutableSetOf<android.net.Network>()
            // Each arriving network is tracked and also forces a reconnect, so a stream on an old
            // interface is replaced.
            override fun onAvailable(network: android.net.Network) { networks += network; isNetworkAvailable = true; triggerFastReconnect() }
            // Losing a network forces a reconnect even when others remain.
            override fun onLost(network: android.net.Network) { networks -= network; isNetworkAvailable = networks.isNotEmpty(); triggerFastReconnect() }
        }
        networkCallback = cb
        // A registration failure is ignored, which leaves isNetworkAvailable at its last value.
        runCatching { cm.registerNetworkCallback(android.net.NetworkRequest.Builder().build(), cb) }
        val observer = object : DefaultLifecycleObserver {
            // Returning to the foreground forces a reconnect instead of waiting out a backoff.
            override fun onStart(owner: LifecycleOwner) { triggerFastReconnect() }
        }
        lifecycleObserver = observer
        ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
    }

    private fun unregisterNetworkCallback() {
        val context = appContext ?: return
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager ?: return
        // Unregistration errors are ignored. Both references are cleared, so a later register
        // starts fresh.
        networkCallback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        networkCallback = null
        lifecycleObserver?.let { ProcessLifecycleOwner.get().lifecycle.removeObserver(it) }
        lifecycleObserver = null
    }

    /**
     * Topics are fixed by the SubscribeRequest built in runLoop, so this call and the two below
     * have no effect.
     */
    fun sendRequestOutline() = Unit

    fun sendSubscribe(topics: List<String>) = Unit

    fun sendUnsubscribe(topics: List<String>) = Unit

    /**
     * onError is mutable and starts as null. handleStreamError calls it only once it is set.
     */
    private data class Callbacks(val onData: (LiveTimingData) -> Unit, val onPosition: (LivePositionData) -> Unit, val onTimingBoard: (LiveTimingData) -> Unit, val onSystem: (SystemMessage) -> Unit, val onDisconnect: () -> Unit, val onWaitingForSession: (Int) -> Unit) { var onError: ((Throwable) -> Unit)? = null }

    companion object {
        /**
         * Sent with every subscribe request.
         */
        private val DEFAULT_TOPICS = listOf(Live.Topic.LIVE_TIMING, Live.Topic.LIVE_TIMING_BOARD, Live.Topic.LIVE_POSITION)
    }
}

// Debug builds try the mock namespace first and fall back to production when it is unavailable or fails.
suspend fun resolveLiveTimingEnvironment(
    isDebugBuild: Boolean,
    negotiate: suspend (LiveTimingEnvironment) -> NegotiateResult,
): NegotiatedLiveTimingEnvironment {
    // Only cancellation escapes the mock attempt. Any other failure, or an unavailable mock
    // session, falls through to production.
    if (isDebugBuild) {
        val mockResult = try {
            negotiate(LiveTimingEnvironment.Mock)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        if (mockResult?.available == true) {
            return NegotiatedLiveTimingEnvironment(LiveTimingEnvironment.Mock, mockResult)
        }
    }
    // Exceptions from the production negotiation propagate to the caller, where runLoop handles
    // them with backoff.
    return NegotiatedLiveTimingEnvironment(
        LiveTimingEnvironment.Production,
        negotiate(LiveTimingEnvironment.Production),
    )
}

/**
 * Every environment other than Mock maps to PRODUCTION.
 */
internal fun LiveTimingEnvironment.toProto(): Live.Namespace =
    if (this == LiveTimingEnvironment.Mock) Live.Namespace.MOCK else Live.Namespace.PRODUCTION

/**
 * Unknown topics map to "" instead of being dropped, so mapped lists keep their length.
 */
internal fun Live.Topic.topicName(): String = when (this) {
    Live.Topic.LIVE_TIMING -> "live_timing"
    Live.Topic.LIVE_TIMING_BOARD -> "live_timing_board"
    Live.Topic.LIVE_POSITION -> "live_position"
    else -> ""
}

/**
 * Proto fields map one to one onto NegotiateResult, with topic enums converted to names.
 */
internal fun Live.GetSessionResponse.toNegotiateResult(): NegotiateResult = NegotiateResult(
    available = available,
    retryAfter = retryAfterSeconds,
    connectionToken = connectionToken,
    availableTopics = availableTopicsList.map { it.topicName() },
    tokenExpiresIn = tokenExpiresInSeconds,
)
