/*
 * Names the two orientations a resolved driver chart geometry can record.
 */
package com.daltavan.f1.feature.widgets

internal enum class DriverChartLargeOrientation {
    Portrait,
    Landscape,
}
