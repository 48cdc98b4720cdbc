/*
 * Holds one race's weather snapshot as a serializable value, with a required source, condition
 * text and Celsius temperatures, plus nullable range, precipitation, humidity and wind readings.
 */
package com.daltavan.f1.data.weather

import kotlinx.serialization.Serializable

/**
 * No property has a default, so with default Json settings every key must be present when
 * decoding, even where its value is null.
 */
@Serializable
data class RaceWeatherCard(
    val source: RaceWeatherSource,
    val weatherCode: Int?,
    val condition: String,
    val temperatureCelsius: Double,
    val apparentTemperatureCelsius: Double,
    val temperatureMinCelsius: Double?,
    val temperatureMaxCelsius: Double?,
    val precipitationProbability: Int?,
    val precipitationMm: Double?,
    val humidityPercent: Int?,
    val windSpeedKmh: Double?,
    val windDirectionDegrees: Int?
)
