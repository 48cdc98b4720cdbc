/*
 * Three kinds matching the current, hourly and daily blocks; encoded by constant name, so renaming
 * one changes the encoded value.
 */
package com.daltavan.f1.data.weather

import kotlinx.serialization.Serializable

@Serializable
enum class RaceWeatherSource {
    Current,
    Hourly,
    Daily,
}
