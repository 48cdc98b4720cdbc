/*
 * Fetches a 16-day Open-Meteo forecast for a coordinate through getWeatherBody and decodes it with
 * weatherJson.
 */
package com.daltavan.f1.data.weather

import kotlinx.serialization.decodeFromString
import okhttp3.HttpUrl.Companion.toHttpUrl

class OpenMeteoWeatherService {
    suspend fun forecast(latitude: Double, longitude: Double): OpenMeteoForecastResponse {
        // The variable lists must name exactly the keys that OpenMeteoCurrent, OpenMeteoHourly and
        // OpenMeteoDaily read; a variable dropped here only decodes as null or empty.
        // timezone=auto makes the returned times local to the coordinate.
        val url = FORECAST_URL.toHttpUrl().newBuilder()
            .addQueryParameter("latitude", latitude.toString())
            .addQueryParameter("longitude", longitude.toString())
            .addQueryParameter("current", "weather_code,temperature_2m,apparent_temperature,precipitation,relative_humidity_2m,wind_speed_10m,wind_direction_10m")
            .addQueryParameter("hourly", "weather_code,temperature_2m,apparent_temperature,precipitation_probability,precipitation,relative_humidity_2m,wind_speed_10m,wind_direction_10m")
            .addQueryParameter("daily", "weather_code,temperature_2m_min,temperature_2m_max,precipitation_probability_max,precipitation_sum,wind_speed_10m_max,wind_direction_10m_dominant")
            .addQueryParameter("timezone", "auto")
            .addQueryParameter("forecast_days", "16")
            .build()
        // An HTTP failure throws ApiHttpException from getWeatherBody, and malformed JSON throws
        // from decodeFromString.
        return weatherJson.decodeFromString<OpenMeteoForecastResponse>(getWeatherBody(url))
    }

    companion object {
        const val FORECAST_URL = "https://api.open-meteo.com/v1/forecast"
    }
}
