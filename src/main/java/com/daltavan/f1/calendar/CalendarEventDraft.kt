/*
 * Holds every value needed to write one calendar event and its single reminder.
 */
package com.daltavan.f1.calendar

data class CalendarEventDraft(
    val calendarId: Long,
    val title: String,
    val dtStartMillis: Long,
    val dtEndMillis: Long,
    val eventTimezone: String,
    val reminderMinutes: Int,
)
