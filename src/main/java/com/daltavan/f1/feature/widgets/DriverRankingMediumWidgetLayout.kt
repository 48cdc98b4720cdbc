/*
 * Groups one driver's display data, optional image resources and ranking rows for a medium widget.
 */
package com.daltavan.f1.feature.widgets

internal data class DriverRankingMediumWidgetLayout(
    val driverName: String,
    val teamName: String,
    val accentColor: Int,
    val teamLogoRes: Int?,
    val driverImageRes: Int?,
    val rankingEntries: List<DriverRankingEntryWidgetLayout>,
)
