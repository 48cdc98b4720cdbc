package com.daltavan.f1.feature.widgets

/**
 * All dp fields are in dp. topScale scales design values, and fontScale must be non-zero because
 * topSp divides by it.
 */
internal data class DriverChartLargeGeometry(
    val widthDp: Float,
    val heightDp: Float,
    val halfHeightDp: Float,
    val driverImageWidthDp: Float,
    val topScale: Float,
    val chartScale: Float,
    val fontScale: Float,
    val topPaddingDp: Float,
    val topBottomPaddingDp: Float,
    val topMinimumContentHeightDp: Float,
    val chartHorizontalPaddingDp: Float,
    val chartBottomPaddingDp: Float,
    val chartWidthDp: Float,
    val barHeightDp: Float,
    val labelMarginTopDp: Float,
    val labelTextSizeDp: Float,
    val maxBarWidthDp: Float,
    val minSlotSpacingDp: Float,
    val showChart: Boolean,
) {
    /**
     * Converts a design dp value, e.g. 20 design dp with topScale 0.8 gives 16 dp.
     */
    fun topDp(designDp: Float): Float = designDp * topScale

    // Divides by fontScale so the system font scale does not enlarge the text beyond the scaled layout.
    fun topSp(designSp: Float): Float = designSp * topScale / fontScale
}
