/*
 * Holds the race name, optional flag image and date text for one widget entry.
 */
package com.daltavan.f1.feature.widgets

internal data class FutureRaceEntryWidgetLayout(
    val raceName: String,
    val flagImageRes: Int?,
    val dateText: String
)
