/*
 * Carries the subtitle, live flag, countdown target instant, timer text and metric list for the
 * medium countdown widget.
 */
package com.daltavan.f1.feature.widgets

import java.time.Instant

internal data class RaceCountdownMediumWidgetLayout(
    val subtitle: String,
    val isLive: Boolean,
    val countdownTarget: Instant,
    val timerText: String,
    val metrics: List<CountdownMetricWidgetLayout>
)
