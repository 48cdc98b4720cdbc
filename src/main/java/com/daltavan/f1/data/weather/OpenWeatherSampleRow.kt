package com.daltavan.f1.data.weather

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One OpenWeather sample row.
 */
@Serializable
data class OpenWeatherSampleRow(
    val dt: Long,
    val main: OpenWeatherMain,
    val weather: List<OpenWeatherCondition> = emptyList(),
    val clouds: OpenWeatherClouds? = null,
    val wind: OpenWeatherWind? = null,
    val pop: Double? = null,
    val rain: OpenWeatherRain? = null,
    @SerialName("dt_txt") val dtTxt: String? = null,
)
