/*
 * Holds a live position snapshot for kotlinx.serialization; every field has a default, so JSON
 * lacking any key still decodes.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LivePositionData(
    val timestamp: String? = null,
    val drivers: Map<String, DriverPosition> = emptyMap(),
    @SerialName("outline_locked") val outlineLocked: Boolean = false,
    @SerialName("track_outline") val trackOutline: List<List<Int>>? = null,
)
