/*
 * Holds everything a medium signature widget shows as one immutable value, with position and
 * points already formatted as strings.
 */
package com.daltavan.f1.feature.widgets

import android.graphics.Color

/**
 * Omitted labels fall back to POS and PTS, and an omitted accentColor is the ARGB int that
 * Color.parseColor returns for the hex string.
 */
data class FavoriteDriverSignatureMediumWidgetLayout(
    val driverId: String,
    val driverCode: String,
    val driverName: String,
    val teamId: String,
    val teamName: String,
    val position: String,
    val positionLabel: String = "POS",
    val points: String,
    val pointsLabel: String = "PTS",
    val accentColor: Int = Color.parseColor("#E10600"),
    val driverImageRes: Int?,
    val teamTabLogoRes: Int?,
    val signatureImageRes: Int?,
    val logoImageRes: Int?
)
