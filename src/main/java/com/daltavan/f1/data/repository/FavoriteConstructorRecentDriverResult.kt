/*
 * Serializable record of one driver's recent result; only driverId is required.
 */
package com.daltavan.f1.data.repository

import kotlinx.serialization.Serializable

/**
 * Absent code or position decode as null; absent points as 0.0.
 */
@Serializable
data class FavoriteConstructorRecentDriverResult(
    val driverId: String,
    val code: String? = null,
    val position: Int? = null,
    val points: Double = 0.0
)
