package com.daltavan.f1.data.remote

import com.connectrpc.ResponseMessage
import f1.live.v1.Live
import f1.live.v1.LiveServiceClientInterface
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Caches per-namespace `(token, topics, expiry)` and serializes concurrent
 * `GetSession` calls behind a [Mutex] so only one RPC is in flight when many
 * callers arrive at once.
 *
 * A single Mutex serializes across namespaces too.
 */
internal class SessionCoordinator(
    private val client: LiveServiceClientInterface,
) {
    private val store = SessionStore()
    private val mutex = Mutex()

    suspend fun negotiate(namespace: LiveTimingEnvironment): NegotiateResult {
        // Fast path without the mutex. Remaining time is truncated to whole seconds, e.g. 90_500
        // ms left gives 90.
        store.get(namespace)?.let { snapshot ->
            return NegotiateResult(
                available = true,
                connectionToken = snapshot.token,
                availableTopics = snapshot.topics.map { it.topicName() },
                tokenExpiresIn = ((snapshot.expiresAtMs - System.currentTimeMillis()) / 1000L).toInt(),
            )
        }
        mutex.withLock {
            // Re-check inside the lock — another caller may have populated
            // the cache while we were waiting.
            store.get(namespace)?.let { snapshot ->
                return NegotiateResult(
                    available = true,
                    connectionToken = snapshot.token,
                    availableTopics = snapshot.topics.map { it.topicName() },
                    tokenExpiresIn = ((snapshot.expiresAtMs - System.currentTimeMillis()) / 1000L).toInt(),
                )
            }

            val request = Live.GetSessionRequest.newBuilder()
                .setNamespace(namespace.toProto())
                .build()
            // A failure rethrows the transport cause before anything is saved, so the next caller
            // issues a fresh RPC.
            val response = when (val message = client.getSession(request, emptyMap())) {
                is ResponseMessage.Success -> message.message
                is ResponseMessage.Failure -> throw message.cause
            }
            // No session available: surface it as a typed exception.
            if (!response.available) {
                // Thrown inside withLock, so the mutex is released and the cache stays untouched.
                throw SessionUnavailableException(
                    retryAfterSeconds = response.retryAfterSeconds,
                )
            }
            // A blank token throws IllegalStateException and is never cached.
            check(response.connectionToken.isNotBlank()) {
                "GetSession returned an empty token"
            }
            // Multiplying by a Long literal keeps the product in Long, e.g. 3600 s adds 3_600_000
            // ms.
            val snapshot = SessionSnapshot(
                namespace = namespace,
                token = response.connectionToken,
                expiresAtMs = System.currentTimeMillis() + response.tokenExpiresInSeconds * 1_000L,
                topics = response.availableTopicsList,
            )
            // Saved before returning so callers queued on the mutex hit the re-check.
            store.save(snapshot)
            return response.toNegotiateResult()
        }
    }

    fun invalidate(namespace: LiveTimingEnvironment) {
        store.clear(namespace)
    }
}
