package com.daltavan.f1.data.auth

/** The persisted session: one token pair with its user and expiry. */
data class StoredSession(
    val accessToken: String,
    val refreshToken: String,
    val userId: String?,
    /** Null = unknown expiry. */
    val accessTokenExpiresAtMillis: Long?,
)
