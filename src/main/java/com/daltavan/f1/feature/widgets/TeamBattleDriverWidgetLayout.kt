/*
 * Carries one driver's display data for a team battle widget, pairing preformatted text values
 * with raw numeric counterparts, team color, and optional image resources.
 */
package com.daltavan.f1.feature.widgets

/**
 * Nothing here ties each text field to its raw counterpart, so whoever builds an instance must
 * keep them consistent; podium, pole and DNF counts default to zero.
 */
internal data class TeamBattleDriverWidgetLayout(
    val id: String,
    val driverId: String,
    val code: String,
    val fullName: String,
    val teamId: String,
    val teamName: String,
    val teamColorHex: String,
    val pointsText: String,
    val pointsPercentageText: String,
    val winsText: String,
    val podiumsText: String = "0",
    val polesText: String = "0",
    val dnfsText: String = "0",
    val pointsRaw: Double = 0.0,
    val winsRaw: Int = 0,
    val podiumsRaw: Int = 0,
    val polesRaw: Int = 0,
    val dnfsRaw: Int = 0,
    val flagImageRes: Int?,
    val driverImageRes: Int?,
    val driverHeadImageRes: Int? = null
)
