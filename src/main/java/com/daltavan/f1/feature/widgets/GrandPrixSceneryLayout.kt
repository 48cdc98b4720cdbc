/*
 * Display model for a Grand Prix scenery widget, holding images, titles, weather, next refresh
 * time and session rows.
 */
package com.daltavan.f1.feature.widgets

import java.time.Instant

data class GrandPrixSceneryLayout(
    val title: String,
    val backgroundRes: Int?,
    val foregroundRes: Int?,
    val foregroundAspectRatio: Float?,
    val sessionTitle: String,
    val dateText: String,
    val weatherIcon: String?,
    val nextRefreshAt: Instant?,
    val sessions: List<GrandPrixScenerySessionItem> = emptyList(),
)
