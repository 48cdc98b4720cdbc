/*
 * Plain value holding the small season-progress widget's display texts, completed and total round
 * counts, and progress fraction.
 */
package com.daltavan.f1.feature.widgets

data class SeasonProgressSnapshotSmallWidgetLayout(
    val percentText: String,
    val focusRaceTitle: String,
    val completedRounds: Int,
    val totalRounds: Int,
    val completedLabel: String,
    val progressFraction: Float,
)
