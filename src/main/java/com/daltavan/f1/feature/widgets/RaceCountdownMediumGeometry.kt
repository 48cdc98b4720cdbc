/*
 * Holds the positions, extents and text sizes for the medium race countdown widget as plain
 * floats, with dp fields for layout and sp fields for text.
 */
package com.daltavan.f1.feature.widgets

/**
 * As a data class, instances with equal values compare equal, and copy() can change one
 * measurement while keeping the rest.
 */
internal data class RaceCountdownMediumGeometry(
    val widthDp: Float,
    val heightDp: Float,
    val scale: Float,
    val trackSizeDp: Float,
    val trackEndDp: Float,
    val trackFitInsetDp: Float,
    val headerWidthDp: Float,
    val headerTopDp: Float,
    val flagSizeDp: Float,
    val titleTopDp: Float,
    val dateTopDp: Float,
    val titleTextSp: Float,
    val dateTextSp: Float,
    val metricsStartDp: Float,
    val metricsBottomDp: Float,
    val metricWidthDp: Float,
    val metricGapDp: Float,
    val metricLabelTopDp: Float,
    val metricValueTextSp: Float,
    val metricLabelTextSp: Float,
    val liveTimerWidthDp: Float,
    val liveTimerBottomDp: Float,
    val liveTimerTextSp: Float
)
