package com.daltavan.f1.data.auth

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Owns the auth session: the cached token triple, proactive JWT expiry, the
 * single-flight refresh, retry-with-backoff on transient failures, and session
 * termination.
 *
 * Refresh is **lazy** (driven by [validAccessToken]/[refreshToken]) — no
 * background timer — and **single-flight**: concurrent callers share one
 * in-flight refresh.
 *
 * The refresh call goes through an injectable [RefreshTransport].
 */
class TokenCoordinator(
    private val store: SecureSessionStore,
    private val legacySource: LegacyTokenSource? = null,
    private val refreshTransport: RefreshTransport,
    private val retryDelaysMillis: List<Long> = listOf(500L, 1_500L),
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    /** One in-flight refresh slot and whether this caller runs the refresh. */
    private data class Flight(val deferred: CompletableDeferred<SessionSnapshot>, val isLeader: Boolean)

    private val mutex = Mutex()
    private val generationCounter = AtomicInteger(0)
    private var session: SessionSnapshot? = null
    private var inflight: CompletableDeferred<SessionSnapshot>? = null
    private val terminatedListeners = CopyOnWriteArrayList<() -> Unit>()
    private val bootstrapped = AtomicInteger(0)

    /**
     * Additive offset (ms) added to the device clock, derived from the latest
     * server `Date` header (`serverTimeMillis - deviceClockMillis`).
     * Defaults to 0 (== device now). [adjustedNowMillis] folds it into every
     * expiry decision. Updated from the refresh response and via
     * [updateServerTime].
     */
    private val serverTimeOffsetMillis = AtomicLong(0L)

    /** Current in-memory snapshot, or null. */
    fun snapshot(): SessionSnapshot? = session

    /** Register a callback invoked when the session terminates. */
    fun addSessionTerminatedListener(listener: () -> Unit) {
        terminatedListeners.add(listener)
    }

    /**
     * Populate the in-memory cache from the secure store, or from the legacy
     * source (one-time migration) if the store is empty. Idempotent.
     */
    fun bootstrap() {
        // Only the first call loads anything. Later calls return even if nothing was found.
        if (!bootstrapped.compareAndSet(0, 1)) return
        store.load()?.let { stored ->
            session = stored.toSnapshot()
            return
        }
        legacySource?.readAndRemove()?.let { migrated ->
            val migratedSession = StoredSession(
                accessToken = migrated.accessToken,
                refreshToken = migrated.refreshToken,
                userId = migrated.userId,
                accessTokenExpiresAtMillis = null,
            )
            store.save(migratedSession)
            session = migratedSession.toSnapshot()
        }
    }

    /** Install a fresh session. Persists + caches the snapshot. */
    fun setSession(
        accessToken: String,
        refreshToken: String,
        userId: String?,
        expiresInSec: Long?,
    ): SessionSnapshot {
        // A null or non-positive lifetime stores no expiry. Unless the JWT carries an exp, the
        // next validAccessToken call then refreshes. For example, 3600 becomes adjusted now +
        // 3,600,000 ms.
        val expiresAt = expiresInSec
            ?.takeIf { it > 0 }
            ?.let { adjustedNowMillis() + it * 1000L }
        val snapshot = SessionSnapshot(
            accessToken = accessToken,
            refreshToken = refreshToken,
            userId = userId,
            accessTokenExpiresAtMillis = expiresAt,
            generation = generationCounter.incrementAndGet(),
        )
        session = snapshot
        store.save(
            StoredSession(
                accessToken = accessToken,
                refreshToken = refreshToken,
                userId = userId,
                accessTokenExpiresAtMillis = expiresAt,
            ),
        )
        return snapshot
    }

    /**
     * Returns a currently-valid access token, refreshing first if the token is
     * within [leewayMillis] (default 60s) of expiring or its expiry is unknown.
     * Returns null when there is no session or the session has terminated.
     * Transient refresh failures propagate as [IOException] only when the
     * token is already past expiry; otherwise the still-valid token is returned.
     */
    suspend fun validAccessToken(leewayMillis: Long = DEFAULT_REFRESH_LEEWAY_MILLIS): String? {
        val current = session ?: return null
        // The JWT exp claim takes precedence over the stored expiry. With neither present, every
        // call goes through refresh.
        val expiresAt = parseJwtExpMillis(current.accessToken) ?: current.accessTokenExpiresAtMillis
        val now = adjustedNowMillis()
        // With a 60 s leeway, an expiry 90 s away returns the cached token, while one 30 s away
        // triggers a refresh.
        if (expiresAt != null && expiresAt - now > leewayMillis) {
            return current.accessToken
        }
        return try {
            refreshToken().accessToken
        } catch (expired: SessionExpiredException) {
            null
        } catch (ioException: IOException) {
            // Keep using the token until it is actually expired: a
            // transient refresh failure with a still-valid token returns it.
            if (expiresAt != null && now >= expiresAt) throw ioException else current.accessToken
        }
    }

    /**
     * Refresh the token set, single-flight. [failedGeneration] is the generation
     * of the token that failed (lost-update guard): if the cached session has
     * moved past it, the stale failure is discarded and the current session is
     * returned without refreshing.
     */
    suspend fun refreshToken(failedGeneration: Int? = null): SessionSnapshot {
        generationSatisfied(failedGeneration)?.let { return it }

        val flight = mutex.withLock {
            // Re-check under the lock: a refresh may have finished while waiting for it.
            generationSatisfied(failedGeneration)?.let { return it }
            val existing = inflight
            if (existing != null) {
                Flight(existing, false)
            } else {
                Flight(CompletableDeferred<SessionSnapshot>().also { inflight = it }, true)
            }
        }

        if (!flight.isLeader) return flight.deferred.await()

        return try {
            val result = executeRefresh()
            flight.deferred.complete(result)
            result
        } catch (error: Throwable) {
            // Followers awaiting this deferred get the same error rethrown, so none of them is
            // left suspended.
            flight.deferred.completeExceptionally(error)
            throw error
        } finally {
            // Cleared only after the deferred is completed, so waiting followers already hold it,
            // and the next caller starts a fresh refresh instead of reusing a finished result.
            mutex.withLock { inflight = null }
        }
    }

    /**
     * Folds a server `Date` header into the device-clock [serverTimeOffsetMillis]
     * so proactive-expiry decisions compare against server-adjusted time. Invalid
     * or absent headers are ignored (offset unchanged).
     */
    fun updateServerTime(dateHeader: String?) {
        if (dateHeader.isNullOrBlank()) return
        val serverMillis = runCatching {
            // Locale.US keeps English day and month names parseable on any device locale. A new
            // formatter is built per call because SimpleDateFormat is not thread-safe.
            SimpleDateFormat(RFC_1123_PATTERN, Locale.US).apply {
                timeZone = TimeZone.getTimeZone("GMT")
            }.parse(dateHeader.trim())?.time
        }.getOrNull() ?: return
        // A server clock 5 s ahead of the device gives an offset of +5000 ms.
        serverTimeOffsetMillis.set(serverMillis - nowMillis())
    }

    /** Clears the in-memory session and persisted store, then notifies terminated listeners. */
    fun clear() {
        terminateAndNotify()
    }

    /** Lost-update discard: if the cache has moved past [failedGeneration],
     *  the stale failure is discarded and the current session returned. */
    private fun generationSatisfied(failedGeneration: Int?): SessionSnapshot? {
        val current = session ?: return null
        return if (failedGeneration != null && current.generation > failedGeneration) current else null
    }

    private suspend fun executeRefresh(): SessionSnapshot {
        // validAccessToken maps this exception to null.
        val current = session ?: throw SessionExpiredException("No session to refresh")
        var lastTransient: IOException? = null
        val attempts = retryDelaysMillis.size
        // The range is inclusive, giving one attempt more than there are delays. The defaults
        // allow three attempts, waiting 500 ms and then 1,500 ms.
        for (attempt in 0..attempts) {
            if (attempt > 0) delay(retryDelaysMillis[attempt - 1])
            val outcome = try {
                // Every attempt sends the tokens captured before the loop.
                refreshTransport.refresh(current.refreshToken, current.accessToken)
            } catch (ioException: IOException) {
                lastTransient = ioException
                // Transport IOExceptions are retried. A Rejected outcome ends the loop at once.
                continue
            }
            when (outcome) {
                RefreshTransport.Outcome.Rejected -> {
                    // Only a confirmed rejection terminates the session.
                    terminateAndNotify()
                    throw SessionExpiredException("Refresh token rejected by server")
                }
                is RefreshTransport.Outcome.Success -> {
                    // A session cleared or replaced while the request was in flight is not overwritten.
                    if (session !== current) {
                        return session ?: throw SessionExpiredException("Session cleared during refresh")
                    }
                    // Offset is updated before setSession, so the new expiry is computed against
                    // the corrected clock.
                    updateServerTime(outcome.dateHeader)
                    return setSession(
                        accessToken = outcome.accessToken,
                        refreshToken = outcome.refreshToken,
                        userId = outcome.userId ?: current.userId,
                        expiresInSec = outcome.expiresInSec,
                    )
                }
            }
        }
        throw lastTransient ?: IOException("Token refresh failed")
    }

    private fun terminateAndNotify() {
        session = null
        store.clear()
        // A throwing listener is swallowed so the remaining listeners still run.
        terminatedListeners.forEach { listener -> runCatching { listener() } }
    }

    /** Device clock corrected by the last-known server offset. Drives expiry only. */
    private fun adjustedNowMillis(): Long = nowMillis() + serverTimeOffsetMillis.get()

    private fun StoredSession.toSnapshot() = SessionSnapshot(
        accessToken = accessToken,
        refreshToken = refreshToken,
        userId = userId,
        accessTokenExpiresAtMillis = accessTokenExpiresAtMillis,
        generation = generationCounter.incrementAndGet(),
    )

    companion object {
        /** Default proactive-refresh leeway (refresh when <60s left). */
        const val DEFAULT_REFRESH_LEEWAY_MILLIS: Long = 60_000L

        /** RFC 1123 date format used by the HTTP `Date` header. */
        private const val RFC_1123_PATTERN = "EEE, dd MMM yyyy HH:mm:ss zzz"

        /** Reads the `exp` (seconds) claim of a JWT without verifying its signature;
         * null when absent or unparseable. Used only for proactive expiry. */
        fun parseJwtExpMillis(token: String): Long? {
            return try {
                val parts = token.split(".")
                if (parts.size < 2) return null
                // The payload is base64url. This decoder accepts it without padding.
                val payload = String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8)
                val exp = JSONObject(payload).optLong("exp", -1L)
                // exp is in seconds, so 1,000 becomes 1,000,000 ms.
                if (exp > 0) exp * 1000L else null
            } catch (e: Exception) {
                null
            }
        }
    }
}
