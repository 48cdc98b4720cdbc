/*
 * Carries a decoded negotiate reply, mapping snake_case JSON keys to Kotlin properties.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only available must be present; absent optional keys decode to null.
 */
@Serializable
data class NegotiateResult(
    val available: Boolean,
    @SerialName("retry_after") val retryAfter: Int? = null,
    @SerialName("connection_token") val connectionToken: String? = null,
    @SerialName("available_topics") val availableTopics: List<String>? = null,
    @SerialName("token_expires_in") val tokenExpiresIn: Int? = null
)
