/*
 * Adds race-session reminders to the device calendar and removes them again. insert works on the
 * IO dispatcher: it picks a target calendar, builds the title from the race name and a localized
 * session label, lets buildDraft reject past sessions and fix a one-hour window, then insertDraft
 * writes the event row and an alert reminder row. A missing calendar, a past session or any
 * provider failure yields null instead of an exception. The returned event id is what delete
 * expects later.
 */
package com.daltavan.f1.calendar

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract
import com.daltavan.f1.R
import com.daltavan.f1.notification.RaceReminderPayload
import com.daltavan.f1.notification.RaceSessionType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.TimeZone

class RaceCalendarReminderScheduler(private val context: Context) {
    private val resolver: ContentResolver get() = context.contentResolver

    /**
     * Returns the new event id, or null when no suitable calendar exists, the session has already
     * started, or the insert fails.
     */
    suspend fun insert(payload: RaceReminderPayload): Long? = withContext(Dispatchers.IO) {
        val calendarId = resolveCalendarId() ?: return@withContext null
        val title = "${payload.raceName} · ${context.getString(sessionLabelRes(payload.sessionType))}"
        // Start and end are absolute epoch millis, so the device default zone ID is only recorded
        // as EVENT_TIMEZONE.
        val timeZone = TimeZone.getDefault()
        val draft = buildDraft(payload, calendarId, title, timeZone) ?: return@withContext null
        insertDraft(draft)
    }

    suspend fun delete(eventId: Long) {
        withContext(Dispatchers.IO) {
            // Any provider exception is swallowed and the row count is discarded, so delete never
            // throws and never reports whether an event was removed.
            runCatching {
                resolver.delete(
                    ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
                    null,
                    null,
                )
            }
        }
    }

    private fun insertDraft(draft: CalendarEventDraft): Long? {
        return runCatching {
            val eventValues = ContentValues().apply {
                put(CalendarContract.Events.CALENDAR_ID, draft.calendarId)
                put(CalendarContract.Events.TITLE, draft.title)
                put(CalendarContract.Events.DTSTART, draft.dtStartMillis)
                put(CalendarContract.Events.DTEND, draft.dtEndMillis)
                put(CalendarContract.Events.EVENT_TIMEZONE, draft.eventTimezone)
                put(CalendarContract.Events.ALL_DAY, 0)
                // Marks the event as carrying the reminder row added below.
                put(CalendarContract.Events.HAS_ALARM, 1)
            }
            // A null URI ends the insert with null, and no reminder row is written.
            val uri = resolver.insert(CalendarContract.Events.CONTENT_URI, eventValues) ?: return@runCatching null
            val eventId = ContentUris.parseId(uri)

            val reminderValues = ContentValues().apply {
                put(CalendarContract.Reminders.EVENT_ID, eventId)
                put(CalendarContract.Reminders.MINUTES, draft.reminderMinutes)
                put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
            }
            resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues)

            eventId
        }.getOrNull()
    }

    // Prefers the primary writable calendar, otherwise the first one found.
    private fun resolveCalendarId(): Long? {
        val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.IS_PRIMARY,
        )
        // Only visible calendars with at least contributor access, meaning the app can write
        // events to them, are considered.
        val selection = "${CalendarContract.Calendars.VISIBLE} = 1 AND " +
                "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= " +
                "${CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR}"
        // A thrown query exception and a null cursor both end the lookup with null.
        val cursor = runCatching {
            resolver.query(CalendarContract.Calendars.CONTENT_URI, projection, selection, null, null)
        }.getOrNull() ?: return null
        cursor.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(CalendarContract.Calendars._ID)
            // getColumnIndex gives -1 if IS_PRIMARY is absent, so the primary check is skipped and
            // the first id wins.
            val primaryCol = cursor.getColumnIndex(CalendarContract.Calendars.IS_PRIMARY)
            var first: Long? = null
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idCol)
                if (first == null) first = id
                // With rows 5 (not primary) and 9 (primary) the result is 9; with rows 5 and 7,
                // neither primary, the loop ends and 5 is returned.
                if (primaryCol >= 0 && cursor.getInt(primaryCol) == 1) return id
            }
            return first
        }
    }

    /**
     * The when has no else, so adding a RaceSessionType value without a label here fails to
     * compile.
     */
    private fun sessionLabelRes(sessionType: RaceSessionType): Int = when (sessionType) {
        RaceSessionType.Practice1 -> R.string.session_practice1
        RaceSessionType.Practice2 -> R.string.session_practice2
        RaceSessionType.Practice3 -> R.string.session_practice3
        RaceSessionType.Qualifying -> R.string.session_qualifying
        RaceSessionType.Sprint -> R.string.session_sprint
        RaceSessionType.SprintShootout -> R.string.session_sprint_shootout
        RaceSessionType.Race -> R.string.session_race
    }
}

const val CALENDAR_EVENT_DURATION_MINUTES = 60L

fun buildDraft(
    payload: RaceReminderPayload,
    calendarId: Long,
    title: String,
    timeZone: TimeZone,
): CalendarEventDraft? {
    val startMillis = payload.sessionStart.toEpochMilli()
    // A session starting at or before the current time returns null, so no event is created.
    if (startMillis <= System.currentTimeMillis()) return null
    return CalendarEventDraft(
        calendarId = calendarId,
        title = title,
        dtStartMillis = startMillis,
        dtEndMillis = startMillis + CALENDAR_EVENT_DURATION_MINUTES * 60_000L,
        eventTimezone = timeZone.id,
        reminderMinutes = payload.advanceMinutes,
    )
}
