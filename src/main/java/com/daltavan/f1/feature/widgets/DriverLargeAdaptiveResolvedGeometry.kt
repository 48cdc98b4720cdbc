/*
 * Pairs a DriverLargeAdaptiveGeometry with the raw size list, orientation and size source that
 * accompany it.
 */
package com.daltavan.f1.feature.widgets

internal data class DriverLargeAdaptiveResolvedGeometry(
    val geometry: DriverLargeAdaptiveGeometry,
    val rawSizes: List<DriverChartLargeSize>,
    val orientation: DriverChartLargeOrientation,
    val source: DriverChartLargeSizeSource,
)
