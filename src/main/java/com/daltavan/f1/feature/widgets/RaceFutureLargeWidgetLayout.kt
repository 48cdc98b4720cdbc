/*
 * Holds the values shown by the large race widget: header, background color, track image, live
 * state, timer text, metrics and upcoming races.
 */
package com.daltavan.f1.feature.widgets

internal data class RaceFutureLargeWidgetLayout(
    val header: RaceHeaderWidgetLayout,
    val backgroundColor: Int,
    val trackImageRes: Int,
    val isLive: Boolean,
    val liveSession: String?,
    val liveLabel: String,
    val timerText: String,
    val metrics: List<CountdownMetricWidgetLayout>,
    val futureRaces: List<FutureRaceEntryWidgetLayout>
)
