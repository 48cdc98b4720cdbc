/*
 * Mirrors the Open-Meteo forecast JSON as OpenMeteoWeatherService requests it, with one class for
 * each block. Every field is optional, so a block the service leaves out decodes as null or as
 * empty lists. Values arrive in the service's default units because the request sets none, and the
 * property names record them as Celsius, km/h, mm and percent. Weather codes are WMO codes, which
 * weatherCondition turns into text.
 */
package com.daltavan.f1.data.weather

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Open-Meteo forecast; times are local to [timezone], without offset. */
@Serializable
data class OpenMeteoForecastResponse(
    val timezone: String? = null,
    val current: OpenMeteoCurrent? = null,
    val hourly: OpenMeteoHourly? = null,
    val daily: OpenMeteoDaily? = null,
)

/**
 * One reading at the given time; each field can be null on its own.
 */
@Serializable
data class OpenMeteoCurrent(
    val time: String? = null,
    @SerialName("weather_code") val weatherCode: Int? = null,
    @SerialName("temperature_2m") val temperatureCelsius: Double? = null,
    @SerialName("apparent_temperature") val apparentTemperatureCelsius: Double? = null,
    @SerialName("precipitation") val precipitationMm: Double? = null,
    @SerialName("relative_humidity_2m") val humidityPercent: Int? = null,
    @SerialName("wind_speed_10m") val windSpeedKmh: Double? = null,
    @SerialName("wind_direction_10m") val windDirectionDegrees: Int? = null,
)

/**
 * Parallel arrays: entry i of each list belongs to time[i]. Elements are nullable because the
 * service sends null for a missing value, and a key left out gives an empty list, so check sizes
 * before indexing.
 */
@Serializable
data class OpenMeteoHourly(
    val time: List<String> = emptyList(),
    @SerialName("weather_code") val weatherCode: List<Int?> = emptyList(),
    @SerialName("temperature_2m") val temperatureCelsius: List<Double?> = emptyList(),
    @SerialName("apparent_temperature") val apparentTemperatureCelsius: List<Double?> = emptyList(),
    @SerialName("precipitation_probability") val precipitationProbability: List<Int?> = emptyList(),
    @SerialName("precipitation") val precipitationMm: List<Double?> = emptyList(),
    @SerialName("relative_humidity_2m") val humidityPercent: List<Int?> = emptyList(),
    @SerialName("wind_speed_10m") val windSpeedKmh: List<Double?> = emptyList(),
    @SerialName("wind_direction_10m") val windDirectionDegrees: List<Int?> = emptyList(),
)

/**
 * One entry per day, parallel by index with time; the minimum and maximum temperatures are
 * separate lists.
 */
@Serializable
data class OpenMeteoDaily(
    val time: List<String> = emptyList(),
    @SerialName("weather_code") val weatherCode: List<Int?> = emptyList(),
    @SerialName("temperature_2m_min") val temperatureMinCelsius: List<Double?> = emptyList(),
    @SerialName("temperature_2m_max") val temperatureMaxCelsius: List<Double?> = emptyList(),
    @SerialName("precipitation_probability_max") val precipitationProbabilityMax: List<Int?> = emptyList(),
    @SerialName("precipitation_sum") val precipitationMm: List<Double?> = emptyList(),
    @SerialName("wind_speed_10m_max") val windSpeedKmh: List<Double?> = emptyList(),
    @SerialName("wind_direction_10m_dominant") val windDirectionDegrees: List<Int?> = emptyList(),
)
