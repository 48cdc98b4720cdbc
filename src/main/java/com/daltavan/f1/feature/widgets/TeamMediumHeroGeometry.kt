/*
 * Carries an image's width, height, start margin and top margin, in dp.
 */
package com.daltavan.f1.feature.widgets

internal data class TeamMediumHeroGeometry(
    val imageWidthDp: Float,
    val imageHeightDp: Float,
    val marginStartDp: Float,
    val marginTopDp: Float,
)
