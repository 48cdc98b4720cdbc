/*
 * Per-round bar data: nullable points alongside whether that round is completed.
 */
package com.daltavan.f1.feature.standings

internal data class DriverTimelineBarEntry(
    val round: Int,
    val points: Double?,
    val isCompleted: Boolean,
)
