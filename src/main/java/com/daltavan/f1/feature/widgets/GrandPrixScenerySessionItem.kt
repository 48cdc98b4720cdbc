/*
 * One session row of a scenery layout: day, time range, weather and completed or live flags.
 */
package com.daltavan.f1.feature.widgets

data class GrandPrixScenerySessionItem(
    val id: String,
    val name: String,
    val dayNumber: String,
    val weekday: String,
    val timeRange: String,
    val weatherIcon: String?,
    val isCompleted: Boolean,
    val isLive: Boolean,
)
