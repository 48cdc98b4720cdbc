package com.daltavan.f1.feature.widgets

/**
 * One countdown cell: a two-digit value and its unit label ("DAYS", "HRS", "MINS").
 */
data class CountdownMetricWidgetLayout(
    val value: String,
    val label: String,
)
