/*
 * Holds the team name, accent color and image resource ids for a small signature widget.
 */
package com.daltavan.f1.feature.widgets

import android.graphics.Color

/**
 * Every image id is nullable, and accentColor has a hex default.
 */
data class FavoriteDriverSignatureSmallWidgetLayout(
    val teamName: String,
    val accentColor: Int = Color.parseColor("#E10600"),
    val driverImageRes: Int?,
    val backgroundImageRes: Int?,
    val logoImageRes: Int?,
    val signatureImageRes: Int?
)
