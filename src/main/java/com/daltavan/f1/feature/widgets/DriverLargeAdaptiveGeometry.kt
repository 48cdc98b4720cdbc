/*
 * Holds the measured sizes for the large driver widget, plus helpers that scale design units by
 * uiScale.
 */
package com.daltavan.f1.feature.widgets

data class DriverLargeAdaptiveGeometry(
    val widthDp: Float,
    val heightDp: Float,
    val halfHeightDp: Float,
    val driverImageWidthDp: Float,
    val uiScale: Float,
    val fontScale: Float,
    val positionSizeDp: Float,
    val digitWidthDp: Float,
    val digitHeightDp: Float
) {
    /**
     * For example, 10 design dp at a uiScale of 1.2 gives 12 dp.
     */
    fun dp(designDp: Float): Float = designDp * uiScale

    /**
     * Divides by fontScale after scaling; for example, 12 at a uiScale of 1.5 and a fontScale of
     * 1.2 gives 15.
     */
    fun sp(designSp: Float): Float = designSp * uiScale / fontScale
}
