/*
 * Immutable value holding one schedule session's start and end Dates, its display strings, and
 * completed and live flags.
 */
package com.daltavan.f1.feature.widgets

import java.util.Date

data class ClassicScheduleSessionItem(
    val id: String,
    val name: String,
    val start: Date,
    val end: Date,
    val dayNumber: String,
    val weekday: String,
    val displayWeekday: String,
    val timeRange: String,
    val dateHeader: String,
    val weatherIcon: String,
    val isCompleted: Boolean,
    val isLive: Boolean,
)
