/*
 * Decodable weather condition entry: only id is required, and main, description and icon become
 * null when missing.
 */
package com.daltavan.f1.data.weather

import kotlinx.serialization.Serializable

@Serializable
data class OpenWeatherCondition(
    val id: Int,
    val main: String? = null,
    val description: String? = null,
    val icon: String? = null,
)
