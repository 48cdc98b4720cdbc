/*
 * Gathers everything one schedule widget draws: header strings, a drawable resource id, a packed
 * ARGB colour, the session list and an optional highlighted session.
 */
package com.daltavan.f1.feature.widgets

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

data class RaceScheduleWidgetLayout(
    val grandPrixName: String,
    val circuitName: String,
    val roundText: String,
    val dateRangeText: String,
    @DrawableRes val trackImageRes: Int,
    @ColorInt val glowColor: Int,
    val sessions: List<RaceScheduleSessionPresentation>,
    val highlightedSession: RaceScheduleSessionPresentation?,
)
