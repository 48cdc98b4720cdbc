package com.daltavan.f1.feature.racedetail

import com.daltavan.f1.notification.RaceReminderPayload

// Toggles the reminder for the payload, ignoring the switch state; does nothing without a payload.
internal class ReminderToggleAction(
    private val payload: RaceReminderPayload?,
    private val onToggleReminder: (RaceReminderPayload) -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // Both on and off send the same payload; with a null payload nothing is called.
        payload?.let(onToggleReminder)
    }
}
