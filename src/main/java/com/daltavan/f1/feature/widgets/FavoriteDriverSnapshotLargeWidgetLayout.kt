/*
 * Pairs the medium snapshot layout with the standings rows the large widget adds.
 */
package com.daltavan.f1.feature.widgets

internal data class FavoriteDriverSnapshotLargeWidgetLayout(
    val medium: FavoriteDriverSnapshotMediumWidgetLayout,
    val standings: List<FavoriteDriverSnapshotLargeEntry>,
)
