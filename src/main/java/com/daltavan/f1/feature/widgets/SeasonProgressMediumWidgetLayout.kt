/*
 * Holds the prepared texts, progress fraction and per-round entries for one medium widget as a
 * single kotlinx-serializable value.
 */
package com.daltavan.f1.feature.widgets

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from encoded input; they then decode to zero counts and "--"
 * text. The hex literal exceeds the Int range, so it is a Long and needs toInt().
 */
@Serializable
internal data class SeasonProgressMediumWidgetLayout(
    val summaryText: String,
    val percentText: String,
    val progressFraction: Float,
    val rounds: List<SeasonProgressRoundWidgetLayout>,
    val completedRounds: Int = 0,
    val totalRounds: Int = 0,
    val focusRaceTitle: String = "--",
    val displayGrandPrixName: String = "--",
    val glowColor: Int = 0xFF810A18.toInt(),
)
