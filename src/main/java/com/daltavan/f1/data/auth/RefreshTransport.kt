package com.daltavan.f1.data.auth

import java.io.IOException

/** Minimal refresh transport: token-in/token-out. */
interface RefreshTransport {
    /**
     * Only these two results are returned, and transport failures are thrown instead.
     */
    sealed class Outcome {
        /**
         * A null expiresInSec means unknown expiry. dateHeader is the raw HTTP Date value, if one
         * was sent.
         */
        data class Success(
            val accessToken: String,
            val refreshToken: String,
            val expiresInSec: Long?,
            val userId: String?,
            val dateHeader: String?,
        ) : Outcome()

        /** The server rejected the refresh token (HTTP 4xx): auth failure, not network. */
        object Rejected : Outcome()
    }

    /**
     * @param previousAccessToken sent along with the refresh token when non-null.
     * @throws IOException for transport failures (network, malformed response).
     */
    @Throws(IOException::class)
    suspend fun refresh(refreshToken: String, previousAccessToken: String?): Outcome
}
