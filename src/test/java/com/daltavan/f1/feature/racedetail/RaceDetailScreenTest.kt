/*
 * Opens RaceDetailScreen for a meeting id in ComposeTestHost, with data from the test server, and
 * checks what it shows and does. One test waits for a finished weekend's full-results link, checks
 * its texts and expects the tap to report a Race session. The other installs the PhoneCalendar
 * provider, grants calendar permissions and toggles the first reminder switch on and off, checking
 * both RaceReminderStore and the provider's events.
 */
package com.daltavan.f1.feature.racedetail

import android.Manifest
import android.app.Application
import android.provider.CalendarContract
import com.daltavan.f1.R
import com.daltavan.f1.data.ServerTestSupport
import com.daltavan.f1.data.repository.SessionSummary
import com.daltavan.f1.data.repository.SessionType
import com.daltavan.f1.feature.schedule.ComposeTestHost
import com.daltavan.f1.notification.RaceReminderStore
import gridone.stubs.PhoneCalendar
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

    /**
     * Starts the server per test instance, before open builds the screen.
     */
    init { ServerTestSupport.start() }

    /**
     * Only session-result taps are reported back. Back and starting-grid taps do nothing here.
     */
    private fun open(meetingId: Int, onResults: (SessionSummary) -> Unit = {}) = ComposeTestHost {
        RaceDetailScreen(meetingId, 0, "", onBack = {}, onSessionResults = { s, _ -> onResults(s) }, onStartingGrid = { _, _ -> })
    }

    @Test
    fun finishedWeekendShowsSessionsPodiumAndOpensTheRaceResults() {
        var opened: SessionSummary? = null
        val host = open(1263) { opened = it }
        // Waits for the results link label so the has checks below run on loaded content.
        host.waitFor(context.getString(R.string.race_detail_view_full_results))
        assertTrue(host.has("Australian Grand Prix"))
        assertTrue(host.has(context.getString(R.string.session_qualifying)))
        assertTrue(host.has("Piastri"))
        host.click(context.getString(R.string.race_detail_view_full_results))
        assertEquals(SessionType.Race, opened?.normalizedType)
    }

    @Test
    fun reminderSwitchAddsAndRemovesTheCalendarEvent() {
        // Registers PhoneCalendar under the system calendar authority so the screen's calendar
        // writes land in it.
        val calendar = Robolectric.setupContentProvider(PhoneCalendar::class.java, CalendarContract.AUTHORITY)
        shadowOf(context).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val store = RaceReminderStore(context)
        val host = open(1264)
        host.waitFor(context.getString(R.string.race_detail_competition_weekend))
        // Opens the reminder section first, and toggle(0) then taps the first switch or checkbox
        // in the tree.
        host.click(context.getString(R.string.race_detail_reminder_title))
        host.toggle(0)
        fun saved() = runBlocking { store.reminders.first() }
        // Polls up to 100 times, 50 ms apart, while the store is empty. The asserts run whether or
        // not it filled.
        repeat(100) { if (saved().isEmpty()) { Thread.sleep(50); host.idle() } }
        val saved = saved()
        assertEquals(1, saved.size)
        // The subscription id begins with the opened meeting id and a dash.
        assertTrue(saved.single().subscriptionId.startsWith("1264-"))
        assertEquals(1, calendar.events.size)

        host.toggle(0)
        // Same polling, now until the store empties. Turning the switch off must clear both the
        // stored reminder and the calendar event.
        repeat(100) { if (saved().isNotEmpty()) { Thread.sleep(50); host.idle() } }
        assertTrue(saved().isEmpty())
        assertTrue(calendar.events.isEmpty())
    }
}
