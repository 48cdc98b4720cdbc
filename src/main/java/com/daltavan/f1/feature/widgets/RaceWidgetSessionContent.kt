/*
 * Carries one session for a race widget; only id and start are non-null.
 */
package com.daltavan.f1.feature.widgets

import com.daltavan.f1.data.repository.SessionType
import java.time.Instant

data class RaceWidgetSessionContent(
    val id: Int,
    val sessionName: String?,
    val sessionType: SessionType?,
    val start: Instant,
    val end: Instant?,
    val weatherCode: Int?,
)
