/*
 * Serializable holder for an optional wind speed and deg value.
 */
package com.daltavan.f1.data.weather

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding succeed when either field is missing.
 */
@Serializable
data class OpenWeatherWind(
    val speed: Double? = null,
    val deg: Int? = null,
)
