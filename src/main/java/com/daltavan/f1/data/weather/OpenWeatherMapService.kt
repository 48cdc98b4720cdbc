/*
 * Calls the OpenWeather forecast and current-weather endpoints for a coordinate and decodes each
 * body with weatherJson. Both calls share one URL builder, so key, units and language are set the
 * same way for each.
 */
package com.daltavan.f1.data.weather

import kotlinx.serialization.decodeFromString
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

class OpenWeatherMapService(
    private val apiKey: String = OpenWeatherConfig.DEFAULT_API_KEY,
) {
    suspend fun forecast(lat: Double, lon: Double, localeKey: String): OpenWeatherForecastResponse =
        weatherJson.decodeFromString<OpenWeatherForecastResponse>(getWeatherBody(url(OpenWeatherConfig.FORECAST_URL, lat, lon, localeKey)))

    suspend fun currentWeather(lat: Double, lon: Double, localeKey: String): OpenWeatherCurrentResponse =
        weatherJson.decodeFromString<OpenWeatherCurrentResponse>(getWeatherBody(url(OpenWeatherConfig.CURRENT_URL, lat, lon, localeKey)))

    /**
     * units=metric gives temperatures in Celsius. The language key passes through as lang except
     * zh, which becomes zh_cn, so e.g. ja stays ja. The key is sent as the appid query parameter.
     */
    private fun url(base: String, lat: Double, lon: Double, localeKey: String): HttpUrl =
        base.toHttpUrl().newBuilder()
            .addQueryParameter("lat", lat.toString())
            .addQueryParameter("lon", lon.toString())
            .addQueryParameter("appid", apiKey)
            .addQueryParameter("units", "metric")
            .addQueryParameter("lang", if (localeKey == "zh") "zh_cn" else localeKey)
            .build()
}
