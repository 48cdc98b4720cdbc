/*
 * Driver id, code and a nullable number image resource id.
 */
package com.daltavan.f1.feature.widgets

data class FavoriteTeamSnapshotDriverWidgetLayout(
    val id: String,
    val code: String,
    val numberImageRes: Int?,
)
