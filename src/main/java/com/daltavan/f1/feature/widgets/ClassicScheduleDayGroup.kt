/*
 * Holds one date header string with the schedule session items listed under it.
 */
package com.daltavan.f1.feature.widgets

data class ClassicScheduleDayGroup(
    val dateHeader: String,
    val sessions: List<ClassicScheduleSessionItem>,
)
