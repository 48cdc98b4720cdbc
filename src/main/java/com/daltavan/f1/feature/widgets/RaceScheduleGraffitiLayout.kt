/*
 * Holds the display values for one race schedule layout: names, round, optional track resource,
 * theme colour and sessions.
 */
package com.daltavan.f1.feature.widgets

data class RaceScheduleGraffitiLayout(
    val grandPrixName: String,
    val watermark: String,
    val circuitName: String,
    val roundNumber: String,
    val trackRes: Int?,
    val themeColor: Int,
    val raceSession: RaceScheduleSessionPresentation,
    val sessions: List<RaceScheduleSessionPresentation>,
)
