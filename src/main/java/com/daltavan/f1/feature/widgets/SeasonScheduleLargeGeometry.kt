package com.daltavan.f1.feature.widgets

/**
 * Layout sizes (dp) and text sizes (sp) for the large Season Schedule widget.
 */
data class SeasonScheduleLargeGeometry(
    val heightDp: Float,
    val scale: Float,
    val roundsSizeDp: Float,
    val flagSizeDp: Float,
    val ringSizeDp: Float,
    val nameTextSp: Float,
    val sessionTextSp: Float,
    val summaryTextSp: Float
)
