/*
 * OpenWeather's clouds block; all is the cloud cover in percent, null when absent.
 */
package com.daltavan.f1.data.weather

import kotlinx.serialization.Serializable

@Serializable
data class OpenWeatherClouds(
    val all: Int? = null,
)
