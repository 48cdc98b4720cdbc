package com.daltavan.f1.data.auth

/** Consistent read of the session: everything needed to sign one request. */
data class SessionSnapshot(
    val accessToken: String,
    val refreshToken: String,
    val userId: String?,
    val accessTokenExpiresAtMillis: Long?,
    val generation: Int,
)
