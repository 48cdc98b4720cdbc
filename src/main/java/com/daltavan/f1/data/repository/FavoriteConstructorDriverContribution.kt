/*
 * Serializable record of one driver's share, where only driverId is required and every other field
 * has a default.
 */
package com.daltavan.f1.data.repository

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates the serializer, so input missing a defaulted field
 * decodes it as null or 0.0.
 */
@Serializable
data class FavoriteConstructorDriverContribution(
    val driverId: String,
    val code: String? = null,
    val givenName: String? = null,
    val familyName: String? = null,
    val permanentNumber: Int? = null,
    val headshotUrl: String? = null,
    val position: Int? = null,
    val points: Double = 0.0,
    val percentage: Double = 0.0,
)
