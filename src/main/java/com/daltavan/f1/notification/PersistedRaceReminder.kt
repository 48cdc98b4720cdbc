/*
 * Converts race reminders to and from a serializable form that stores the start time as epoch
 * milliseconds and keeps an optional event id alongside the payload fields. toPayload and
 * fromPayload map between this form and RaceReminderPayload.
 */
package com.daltavan.f1.notification

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
internal data class PersistedRaceReminder(
    val subscriptionId: String,
    val raceId: String,
    val raceName: String,
    val sessionId: String,
    val sessionType: RaceSessionType,
    val sessionStartEpochMillis: Long,
    val advanceMinutes: Int,
    val eventId: Long? = null,
) {
    /**
     * The event id is dropped here, and the start keeps only millisecond precision, so an Instant
     * with nanoseconds comes back truncated.
     */
    fun toPayload(): RaceReminderPayload = RaceReminderPayload(
        subscriptionId = subscriptionId,
        raceId = raceId,
        raceName = raceName,
        sessionId = sessionId,
        sessionType = sessionType,
        sessionStart = Instant.ofEpochMilli(sessionStartEpochMillis),
        advanceMinutes = advanceMinutes,
    )

    companion object {
        // The event id is passed in separately because the payload has none; null marks the entry
        // as having no event id.
        fun fromPayload(payload: RaceReminderPayload, eventId: Long?): PersistedRaceReminder = PersistedRaceReminder(
            subscriptionId = payload.subscriptionId,
            raceId = payload.raceId,
            raceName = payload.raceName,
            sessionId = payload.sessionId,
            sessionType = payload.sessionType,
            sessionStartEpochMillis = payload.sessionStart.toEpochMilli(),
            advanceMinutes = payload.advanceMinutes,
            eventId = eventId,
        )
    }
}
