package com.daltavan.f1.feature.widgets

/**
 * Layout sizes (dp) and text sizes (sp) for the large Season Schedule widget.
 */
data class SeasonScheduleLargeGeometry(
    val heightDp: Float,
    val scale: Float,
    val topSectionHeightDp: Float,
    val bottomSectionHeightDp: Float,
    val gapDp: Float,
    val titleSizeSp: Float,
    val senderSizeSp: Float,
    val valueSizeSp: Float
)
