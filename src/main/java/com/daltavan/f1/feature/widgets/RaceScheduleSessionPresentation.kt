/*
 * Carries one session's display-ready strings and status flags; only weatherEmoji may be null.
 */
package com.daltavan.f1.feature.widgets

data class RaceScheduleSessionPresentation(
    val id: String,
    val sessionName: String,
    val dayNumber: String,
    val weekday: String,
    val timeRange: String,
    val weatherEmoji: String?,
    val isHighlighted: Boolean,
    val isCompleted: Boolean,
    val isLive: Boolean,
)
