/*
 * OpenWeather forecast samples plus the city, whose timezone is the shift from UTC in seconds.
 */
package com.daltavan.f1.data.weather

import kotlinx.serialization.Serializable

@Serializable
data class OpenWeatherForecastResponse(
    val list: List<OpenWeatherSampleRow> = emptyList(),
    val city: OpenWeatherCity? = null,
)

@Serializable
data class OpenWeatherCity(
    val timezone: Int? = null,
)
