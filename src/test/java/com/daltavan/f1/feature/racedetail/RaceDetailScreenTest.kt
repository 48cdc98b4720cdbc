package com.daltavan.f1.feature.racedetail

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract
import com.daltavan.f1.R
import com.daltavan.f1.data.ServerTestSupport
import com.daltavan.f1.data.repository.SessionSummary
import com.daltavan.f1.data.repository.SessionType
import com.daltavan.f1.feature.schedule.ComposeTestHost
import com.daltavan.f1.notification.RaceReminderStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h2400dp")
class RaceDetailScreenTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    init { ServerTestSupport.start() }

    /** Test stand-in for the system calendar: one writable calendar, events counted. */
    class FakeCalendarProvider : ContentProvider() {
        val events = mutableMapOf<Long, ContentValues>()
        private var nextId = 1L
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.IS_PRIMARY)).apply { addRow(arrayOf(7L, 1)) }
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val id = nextId++
            if (uri == CalendarContract.Events.CONTENT_URI) events[id] = values!!
            return ContentUris.withAppendedId(uri, id)
        }
        override fun delete(uri: Uri, s: String?, a: Array<out String>?): Int = if (events.remove(ContentUris.parseId(uri)) != null) 1 else 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun getType(uri: Uri): String? = null
    }

    private fun open(meetingId: Int, onResults: (SessionSummary) -> Unit = {}) = ComposeTestHost {
        RaceDetailScreen(meetingId, 0, "", onBack = {}, onSessionResults = { s, _ -> onResults(s) }, onStartingGrid = { _, _ -> })
    }

    @Test
    fun finishedWeekendShowsSessionsPodiumAndOpensTheRaceResults() {
        var opened: SessionSummary? = null
        val host = open(1263) { opened = it }
        host.waitFor(context.getString(R.string.race_detail_view_full_results))
        assertTrue(host.has("Australian Grand Prix"))
        assertTrue(host.has(context.getString(R.string.session_qualifying)))
        assertTrue(host.has("Piastri"))
        host.click(context.getString(R.string.race_detail_view_full_results))
        assertEquals(SessionType.Race, opened?.normalizedType)
    }

    @Test
    fun reminderSwitchAddsAndRemovesTheCalendarEvent() {
        val calendar = Robolectric.setupContentProvider(FakeCalendarProvider::class.java, CalendarContract.AUTHORITY)
        shadowOf(context).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val store = RaceReminderStore(context)
        val host = open(1264)
        host.waitFor(context.getString(R.string.race_detail_competition_weekend))
        host.click(context.getString(R.string.race_detail_reminder_title))
        host.toggle(0)
        fun saved() = runBlocking { store.reminders.first() }
        repeat(100) { if (saved().isEmpty()) { Thread.sleep(50); host.idle() } }
        val saved = saved()
        assertEquals(1, saved.size)
        assertTrue(saved.single().subscriptionId.startsWith("1264-"))
        assertEquals(1, calendar.events.size)

        host.toggle(0)
        repeat(100) { if (saved().isNotEmpty()) { Thread.sleep(50); host.idle() } }
        assertTrue(saved().isEmpty())
        assertTrue(calendar.events.isEmpty())
    }
}
