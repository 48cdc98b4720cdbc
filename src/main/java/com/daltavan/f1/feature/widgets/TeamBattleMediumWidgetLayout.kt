/*
 * Bundles a team's name, colour hex, accent colour int, optional logo resource and two driver
 * layouts.
 */
package com.daltavan.f1.feature.widgets

internal data class TeamBattleMediumWidgetLayout(
    val teamName: String,
    val teamColorHex: String,
    val accentColor: Int,
    val teamLogoImageRes: Int?,
    val leadingDriver: TeamBattleDriverWidgetLayout,
    val trailingDriver: TeamBattleDriverWidgetLayout,
)
