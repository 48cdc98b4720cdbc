/*
 * Carries one race's widget snapshot: display text, drawable resource ids, race start, theme
 * colour, live-session state and per-session rows.
 */
package com.daltavan.f1.feature.widgets

import com.daltavan.f1.data.repository.SessionType
import java.time.Instant

/**
 * The last three fields have defaults, so callers may omit sessions, circuit id and round number.
 */
data class RaceWidgetContent(
    val raceName: String,
    val countryName: String,
    val circuitName: String,
    val dateText: String,
    val flagImageRes: Int?,
    val trackImageRes: Int,
    val heroTrackImageRes: Int,
    val raceStart: Instant,
    val themeColor: Long,
    val activeSessionName: String?,
    val activeSessionType: SessionType?,
    val activeSessionEnd: Instant?,
    val nextSessionName: String?,
    val isLive: Boolean,
    val sessions: List<RaceWidgetSessionContent> = emptyList(),
    val circuitId: String? = null,
    val roundNumber: Int? = null
)
