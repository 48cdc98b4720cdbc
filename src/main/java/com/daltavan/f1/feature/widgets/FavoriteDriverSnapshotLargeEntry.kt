/*
 * One preformatted standings row for the large snapshot, flagging the favorite driver.
 */
package com.daltavan.f1.feature.widgets

data class FavoriteDriverSnapshotLargeEntry(
    val position: String,
    val driverName: String,
    val teamName: String,
    val points: String,
    val isFavorite: Boolean,
)
