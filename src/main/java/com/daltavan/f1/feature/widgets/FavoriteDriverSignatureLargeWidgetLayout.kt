/*
 * Pairs a medium layout with large standings entries and a points label that defaults to "PTS".
 */
package com.daltavan.f1.feature.widgets

internal data class FavoriteDriverSignatureLargeWidgetLayout(
    val medium: FavoriteDriverSignatureMediumWidgetLayout,
    val standings: List<DriverStandingsLargeEntryWidgetLayout>,
    val pointsLabel: String = "PTS",
)
