/*
 * Holds a team name and three image resource ids, any of which may be null.
 */
package com.daltavan.f1.feature.widgets

data class FavoriteTeamDriverSmallWidgetLayout(
    val teamName: String,
    val driverImageRes: Int?,
    val backgroundImageRes: Int?,
    val logoImageRes: Int?
)
