/*
 * Holds one width and height pair, both in dp.
 */
package com.daltavan.f1.feature.widgets

internal data class DriverChartLargeSize(
    val widthDp: Float,
    val heightDp: Float,
)
