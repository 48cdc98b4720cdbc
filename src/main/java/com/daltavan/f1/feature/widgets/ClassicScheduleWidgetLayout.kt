/*
 * Bundles a classic schedule layout's data: raw and display names, track image and glow colour,
 * sessions and day groups, a nullable target session, live flag and countdown strings.
 */
package com.daltavan.f1.feature.widgets

data class ClassicScheduleWidgetLayout(
    val raceName: String,
    val circuitName: String,
    val displayGrandPrixName: String,
    val displayCircuitName: String,
    val trackImageRes: Int,
    val glowColor: Int,
    val sessions: List<ClassicScheduleSessionItem>,
    val dayGroups: List<ClassicScheduleDayGroup>,
    val targetSession: ClassicScheduleSessionItem?,
    val isLive: Boolean,
    val countdownDays: String,
    val countdownHours: String,
    val countdownMins: String,
)
