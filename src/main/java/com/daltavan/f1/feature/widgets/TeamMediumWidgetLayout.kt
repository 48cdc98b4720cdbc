/*
 * Bundles a team's name, code, accent color, optional hero image, position and points texts with
 * labels, and its round entries into one value.
 */
package com.daltavan.f1.feature.widgets

import androidx.annotation.ColorInt

internal data class TeamMediumWidgetLayout(
    val teamName: String,
    val teamCode: String,
    @param:ColorInt val accentColor: Int,
    val heroImageRes: Int?,
    val positionText: String,
    val positionLabel: String,
    val pointsText: String,
    val pointsLabel: String,
    val rounds: List<TeamMediumRoundWidgetLayout>,
)
