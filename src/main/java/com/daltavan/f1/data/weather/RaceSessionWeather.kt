/*
 * Holds the weather for one race session as an immutable value, with nullable numeric readings for
 * data that may be missing.
 */
package com.daltavan.f1.data.weather

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization can encode and decode this class; every field except sessionId, condition
 * and isHourlyForecast may be null.
 */
@Serializable
data class RaceSessionWeather(
    val sessionId: Int,
    val weatherCode: Int?,
    val condition: String,
    val temperatureCelsius: Double?,
    val apparentTemperatureCelsius: Double?,
    val temperatureMinCelsius: Double?,
    val temperatureMaxCelsius: Double?,
    val precipitationProbability: Int?,
    val precipitationMm: Double?,
    val humidityPercent: Int?,
    val windSpeedKmh: Double?,
    val windDirectionDegrees: Int?,
    val isHourlyForecast: Boolean
)
