/*
 * Compile-time constants for OpenWeather requests: a default API key and the endpoints for current
 * weather and forecasts.
 */
package com.daltavan.f1.data.weather

object OpenWeatherConfig {
    const val DEFAULT_API_KEY = "YOUR_OPENWEATHER_API_KEY"

    const val CURRENT_URL =
        "https://cn-api.openweathermap.org/data/2.5/weather"

    const val FORECAST_URL =
        "https://cn-api.openweathermap.org/data/2.5/forecast"
}
