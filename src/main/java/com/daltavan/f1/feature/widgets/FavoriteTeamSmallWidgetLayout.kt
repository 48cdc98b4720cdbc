/*
 * Team name plus nullable hero and logo image resource ids.
 */
package com.daltavan.f1.feature.widgets

data class FavoriteTeamSmallWidgetLayout(
    val teamName: String,
    val heroImageRes: Int?,
    val logoImageRes: Int?,
)
