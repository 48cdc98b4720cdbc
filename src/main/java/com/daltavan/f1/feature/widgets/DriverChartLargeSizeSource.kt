/*
 * Lists the three sources a chart size selection can come from.
 */
package com.daltavan.f1.feature.widgets

internal enum class DriverChartLargeSizeSource {
    OptionSizes,
    MinMaxOptions,
    Fallback,
}
