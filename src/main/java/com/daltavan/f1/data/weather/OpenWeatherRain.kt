/*
 * Rain in millimetres over three hours; the JSON key 3h can't serve as a property name.
 */
package com.daltavan.f1.data.weather

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OpenWeatherRain(
    @SerialName("3h") val threeHour: Double? = null,
)
