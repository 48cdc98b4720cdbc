package com.daltavan.f1.data.auth

import android.content.Context

/**
 * Process-wide coordinator, wired to production implementations
 * (EncryptedSessionStore, LegacyChinaLoginPrefsSource, OkHttpRefreshTransport).
 *
 * [initialize] must run before [default] is read.
 */
object TokenCoordinators {
    /**
     * Reading this before initialize throws UninitializedPropertyAccessException, so check
     * isInitialized first.
     */
    lateinit var default: TokenCoordinator
        private set

    val isInitialized: Boolean
        get() = ::default.isInitialized

    fun initialize(context: Context) {
        // Repeat calls return early, so bootstrap runs once per instance.
        if (::default.isInitialized) return
        default = TokenCoordinator(
            EncryptedSessionStore(context),
            LegacyChinaLoginPrefsSource(context),
            OkHttpRefreshTransport(),
        )
        default.bootstrap()
    }
}
