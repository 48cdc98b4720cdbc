package com.daltavan.f1.data.weather

import kotlinx.serialization.Serializable

/**
 * Subset of the OpenWeatherMap current weather response.
 *
 * Every field has a default, so a response missing any of them still
 * deserializes.
 */
@Serializable
data class OpenWeatherCurrentResponse(
    val weather: List<OpenWeatherCondition> = emptyList(),
    val main: OpenWeatherMain? = null,
    val wind: OpenWeatherWind? = null,
    val dt: Long? = null,
    val timezone: Int? = null,
    val cod: Int? = null,
)
