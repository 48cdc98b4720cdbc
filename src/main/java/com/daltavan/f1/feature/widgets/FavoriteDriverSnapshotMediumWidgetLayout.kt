/*
 * Bundles, as one immutable value with field-by-field equality, the text, colour and optional
 * resource ids for one favourite-driver snapshot.
 */
package com.daltavan.f1.feature.widgets

/**
 * Numeric stats arrive as ready-to-show strings, so no formatting happens here; driverNumberRes
 * and driverHeadImageRes may be null.
 */
internal data class FavoriteDriverSnapshotMediumWidgetLayout(
    val teamName: String,
    val accentColor: Int,
    val driverName: String,
    val driverGivenName: String,
    val driverFamilyName: String,
    val isCjk: Boolean,
    val driverCode: String,
    val driverNumberRes: Int?,
    val driverHeadImageRes: Int?,
    val position: String,
    val positionLabel: String,
    val points: String,
    val pointsLabel: String,
    val wins: String,
    val podiums: String,
    val poles: String,
)
