/*
 * Holds a bar width and the spacing between bar slots, both in dp.
 */
package com.daltavan.f1.feature.widgets

data class DriverChartBarSlotsGeometry(
    val barWidthDp: Float,
    val slotSpacingDp: Float,
)
