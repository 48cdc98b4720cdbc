/*
 * Holds a chart label's height and baseline as two floats with value equality.
 */
package com.daltavan.f1.feature.widgets

data class DriverChartLabelGeometry(
    val height: Float,
    val baseline: Float,
)
