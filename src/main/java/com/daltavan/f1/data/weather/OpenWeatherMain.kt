/*
 * OpenWeather's main block. temp is required, so a block without it fails to decode, while the
 * other readings may be absent.
 */
package com.daltavan.f1.data.weather

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OpenWeatherMain(
    val temp: Double,
    @SerialName("feels_like") val feelsLike: Double? = null,
    @SerialName("temp_min") val tempMin: Double? = null,
    @SerialName("temp_max") val tempMax: Double? = null,
    val humidity: Int? = null,
)
