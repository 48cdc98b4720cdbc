/*
 * Bundles a computed chart geometry with the raw sizes, orientation and size source behind it.
 */
package com.daltavan.f1.feature.widgets

internal data class DriverChartLargeResolvedGeometry(
    val geometry: DriverChartLargeGeometry,
    val rawSizes: List<DriverChartLargeSize>,
    val orientation: DriverChartLargeOrientation,
    val source: DriverChartLargeSizeSource,
)
