/*
 * Holds ready-made display texts and completed/total counts for season progress, encodable with
 * kotlinx.serialization.
 */
package com.daltavan.f1.feature.widgets

import kotlinx.serialization.Serializable

/**
 * Property names serve as encoded keys, so renaming one changes the encoded form.
 */
@Serializable
data class SeasonProgressBarPresentation(
    val percentText: String,
    val summaryText: String,
    val completedCount: Int,
    val totalCount: Int,
    val completedLaps: Int,
    val completedDistanceText: String,
    val lapsCompletedLabel: String,
    val distanceCoveredLabel: String
)
