/*
 * Pairs one chosen size with the source it was taken from.
 */
package com.daltavan.f1.feature.widgets

internal data class DriverChartLargeSizeSelection(
    val size: DriverChartLargeSize,
    val source: DriverChartLargeSizeSource,
)
