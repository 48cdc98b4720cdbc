/*
 * Groups what a small race countdown widget shows: header, background colour, live state and
 * session, countdown target instant, labels and metric entries.
 */
package com.daltavan.f1.feature.widgets

import java.time.Instant

internal data class RaceCountdownSmallWidgetLayout(
    val header: RaceHeaderWidgetLayout,
    val backgroundColor: Int,
    val isLive: Boolean,
    val liveSession: String?,
    val countdownTarget: Instant,
    val liveLabel: String,
    val timerText: String,
    val metrics: List<CountdownMetricWidgetLayout>
)
