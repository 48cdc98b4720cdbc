/*
 * Groups what a large race widget draws: titles, date, a flag drawable that may be null, a
 * required track drawable, and two lists of session rows.
 */
package com.daltavan.f1.feature.widgets

import androidx.annotation.DrawableRes

internal data class RaceLargeWidgetLayout(
    val countryTitle: String,
    val circuitName: String,
    val dateText: String,
    @param:DrawableRes val flagImageRes: Int?,
    @param:DrawableRes val trackImageRes: Int,
    val rows: List<RaceSessionMediumRowWidgetLayout>,
    val focusedRows: List<RaceSessionMediumRowWidgetLayout>,
    val listOffsetDp: Float
)
