package com.daltavan.f1.data.auth

/**
 * One-shot migration source for tokens stored by an older login implementation.
 */
interface LegacyTokenSource {
    /**
     * Both tokens are required, while userId may be null.
     */
    data class LegacyTokens(
        val accessToken: String,
        val refreshToken: String,
        val userId: String?,
    )

    /** Returns and deletes the legacy tokens, or null if none present. */
    fun readAndRemove(): LegacyTokens?
}
