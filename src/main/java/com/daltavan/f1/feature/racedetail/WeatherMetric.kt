/*
 * Pairs an icon kind with label and value text for one weather metric.
 */
package com.daltavan.f1.feature.racedetail

internal data class WeatherMetric(
    val iconKind: WeatherMetricIcon,
    val label: String,
    val value: String,
)

internal enum class WeatherMetricIcon {
    LowTemperature,
    RainChance,
    Wind,
    HighTemperature,
    Rainfall,
    WindDirection,
}
