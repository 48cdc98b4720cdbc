/*
 * Describes one driver's result row decoded with kotlinx.serialization.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without driver_id; a missing code, position or points becomes null.
 */
@Serializable
data class FavoriteConstructorRecentDriverResultRow(
    @SerialName("driver_id") val driverId: String,
    val code: String? = null,
    val position: Int? = null,
    val points: Double? = null,
)
