/*
 * Pairs a display value with its label and an optional icon name.
 */
package com.daltavan.f1.feature.standings

internal data class DriverDetailMetricData(
    val value: String,
    val label: String,
    val iconName: String? = null,
)
