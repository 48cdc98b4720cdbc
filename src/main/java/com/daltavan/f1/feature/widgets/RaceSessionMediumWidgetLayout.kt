/*
 * Immutable render data for the medium race-session widget: header, background colour, track image
 * resource, date text, row lists and list offset.
 */
package com.daltavan.f1.feature.widgets

internal data class RaceSessionMediumWidgetLayout(
    val header: RaceHeaderWidgetLayout,
    val backgroundColor: Int,
    val trackImageRes: Int,
    val dateText: String,
    val rows: List<RaceSessionMediumRowWidgetLayout>,
    val focusedRows: List<RaceSessionMediumRowWidgetLayout>,
    val listOffsetDp: Float,
)
