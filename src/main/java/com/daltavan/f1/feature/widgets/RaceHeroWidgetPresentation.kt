/*
 * Carries the strings, track image resource and theme color a hero race widget shows, keeping each
 * countdown number apart from its label.
 */
package com.daltavan.f1.feature.widgets

internal data class RaceHeroWidgetPresentation(
    val circuitSubtitle: String,
    val grandPrixTitle: String,
    val trackImageRes: Int,
    val themeColor: Long,
    val days: String,
    val hours: String,
    val minutes: String,
    val daysLabel: String,
    val hoursLabel: String,
    val minutesLabel: String
)
