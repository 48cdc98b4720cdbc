/*
 * Holds one reminder's subscription, race and session details, start instant, and a lead time that
 * defaults to 15 minutes.
 */
package com.daltavan.f1.notification

import java.time.Instant

data class RaceReminderPayload(
    val subscriptionId: String,
    val raceId: String,
    val raceName: String,
    val sessionId: String,
    val sessionType: RaceSessionType,
    val sessionStart: Instant,
    val advanceMinutes: Int = 15,
)
