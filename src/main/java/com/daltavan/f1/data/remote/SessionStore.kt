/*
 * Keeps at most one session snapshot per environment, with every read and write under a single
 * lock so callers on different threads see consistent entries.
 */
package com.daltavan.f1.data.remote

internal class SessionStore {
    private val lock = Any()
    private val snapshots = mutableMapOf<LiveTimingEnvironment, SessionSnapshot>()

    fun get(namespace: LiveTimingEnvironment): SessionSnapshot? {
        synchronized(lock) {
            val snapshot = snapshots[namespace]
            // An entry whose expiresAtMs is at or before now reads as absent but stays stored
            // until replaced or cleared.
            return if (snapshot == null || snapshot.expiresAtMs <= System.currentTimeMillis()) null else snapshot
        }
    }

    fun save(value: SessionSnapshot) {
        synchronized(lock) { snapshots[value.namespace] = value }
    }

    fun clear(namespace: LiveTimingEnvironment) {
        synchronized(lock) { snapshots.remove(namespace) }
    }
}
