package com.daltavan.f1.data.auth

/** Encrypted persistence for the token pair. */
interface SecureSessionStore {
    /**
     * Returns null when there is no stored session to read.
     */
    fun load(): StoredSession?

    fun save(session: StoredSession)

    fun clear()
}
