/*
 * Combines the top-section layout with the ranking entry layouts for the large driver widget.
 */
package com.daltavan.f1.feature.widgets

internal data class DriverLargeWidgetLayout(
    val top: DriverLargeTopWidgetLayout,
    val rankingEntries: List<DriverRankingEntryWidgetLayout>,
)
