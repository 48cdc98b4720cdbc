/*
 * Circuit id and name decoded from snake_case keys; either may be absent or null.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CircuitBriefRow(
    @SerialName("circuit_id") val circuitId: String? = null,
    @SerialName("circuit_name") val circuitName: String? = null,
)
