/*
 * Tests shared widget behaviour. The small countdown is checked against the next session from
 * meetings.json. A member-only widget must switch from the gate to its content once membership is
 * stored. A time zone change broadcast must make the main provider arm one repeating refresh
 * alarm. Widgets are placed at fixed ids, then the tests poll the hosted view or the shadow alarm
 * manager until the asynchronous render or scheduling lands.
 */
package com.daltavan.f1.feature.widgets

import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.daltavan.f1.R
import com.daltavan.f1.data.ServerTestSupport
import com.daltavan.f1.feature.widgets.WidgetTestSupport.place
import com.daltavan.f1.feature.widgets.WidgetTestSupport.rootDescription
import com.daltavan.f1.feature.widgets.WidgetTestSupport.waitFor
import com.daltavan.f1.util.GridOnePreferences
import java.time.Duration
import java.time.Instant
import java.util.Locale
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, sdk = [35])
class WidgetCoreTest {
    init { ServerTestSupport.start() }

    private val context: Application = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)

    @Test
    fun countdownSmallShowsTheNextRaceFromTheServer() {
        // `now` is captured once, so the filters and the day count below all use the same instant.
        val now = Instant.now()
        // The next race is the first of this season whose last session has not ended; the small
        // countdown counts down to its first session that has not ended.
        val session = ServerTestSupport.dataFile("meetings.json").map { it.jsonObject }
            .filter { it["season_year"]!!.jsonPrimitive.int == java.time.Year.now().value }
            .map { m -> m["sessions"]!!.jsonArray.map { it.jsonObject } }
            .filter { s -> s.any { Instant.parse(it["date_end"]!!.jsonPrimitive.content) >= now } }
            .minBy { s -> s.minOf { Instant.parse(it["date_start"]!!.jsonPrimitive.content) } }
            .filter { Instant.parse(it["date_end"]!!.jsonPrimitive.content) > now }
            .minBy { Instant.parse(it["date_start"]!!.jsonPrimitive.content) }
        // `toDays` drops the remainder, so a start 2 days and 23 hours away counts as 2, shown as
        // "02 DAYS".
        val days = Duration.between(now, Instant.parse(session["date_start"]!!.jsonPrimitive.content)).toDays()

        val id = place(RaceCountdownSmallWidgetProvider::class.java, 41)
        // The wait ends on "DAYS"; the exact count is checked below.
        waitFor { rootDescription(id)?.contains("DAYS") == true }

        val text = rootDescription(id)
        // `Locale.US` with %02d pads to two digits, so 5 days gives "05 DAYS".
        assertTrue(text, text!!.contains(String.format(Locale.US, "%02d DAYS", days)))
    }

    @Test
    fun memberOnlyWidgetShowsTheGateUntilTheUserIsAMember() {
        // Not a member yet, so the placement draws the gate.
        val id = place(RaceHeroSmallWidgetProvider::class.java, 42)
        // The gate is read right after placing with no wait, so it must be drawn synchronously.
        val gate = shadowOf(manager).getViewFor(id).findViewById<TextView>(R.id.widget_subscription_gate_text)
        assertEquals(context.getString(R.string.widget_subscribe_unlock_small), gate!!.text.toString())

        // Test code only: a signed-in member sees the hero content instead of the gate.
        GridOnePreferences.saveMemberState(context, true, "plan", false, null)
        GridOnePreferences.setLoggedIn(context, true)
        // Placing the same id again after joining redraws it as a member.
        place(RaceHeroSmallWidgetProvider::class.java, id)
        waitFor { shadowOf(manager).getViewFor(id).findViewById<View>(R.id.widget_small_hero_image) != null }
        // The hero image has appeared and the gate must be gone from the redrawn view.
        assertNull(shadowOf(manager).getViewFor(id).findViewById<View>(R.id.widget_subscription_gate_text))
    }

    @Test
    fun systemTimeChangeRefreshesAndReschedulesTheAlarm() {
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        place(GridOneWidgetProvider::class.java, 43)

        // The time zone change is sent explicitly to the provider class.
        context.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED).setClass(context, GridOneWidgetProvider::class.java))
        // The filter keeps only alarms whose saved intent targets this provider.
        fun gridOneAlarms() = alarms.scheduledAlarms.filter {
            shadowOf(it.operation).savedIntent.component?.className == GridOneWidgetProvider::class.java.name
        }
        waitFor { gridOneAlarms().isNotEmpty() }

        // `single()` fails if no alarm, or more than one, targets this provider.
        val alarm = gridOneAlarms().single()
        val intent = shadowOf(alarm.operation).savedIntent
        // The alarm must fire this provider's own refresh action at this provider.
        assertEquals("com.daltavan.f1.feature.widgets.GRIDONE_WIDGET_REFRESH", intent.action)
        assertEquals(GridOneWidgetProvider::class.java.name, intent.component!!.className)
        // Without the exact-alarm permission the refresh repeats every 15 minutes.
        assertEquals(15L * 60L * 1000L, alarm.interval)
    }
}
