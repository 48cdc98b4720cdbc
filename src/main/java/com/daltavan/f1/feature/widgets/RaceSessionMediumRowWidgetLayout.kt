/*
 * Describes one medium-row session: text, an optional weather icon, state flags and a float
 * opacity.
 */
package com.daltavan.f1.feature.widgets

internal data class RaceSessionMediumRowWidgetLayout(
    val title: String,
    val subtitle: String,
    val weatherIcon: String?,
    val isHighlighted: Boolean,
    val isCompleted: Boolean,
    val opacity: Float,
)
