/*
 * Robolectric tests, on SDK 35, for the driver, race and schedule home-screen widgets. Each widget
 * is placed through WidgetTestSupport and read back through the content description of its root
 * view. Expected values are not fixed: they come from the test server's standings endpoint for the
 * current year or from its meetings.json data file, so the checks follow whatever data it serves.
 * Before becomeMember runs, the timeline and ranking widgets are expected to show a subscription
 * gate. Placing the same id again after it must render the member content. Every wait polls until
 * the widget's text appears.
 */
package com.daltavan.f1.feature.widgets

import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.TextView
import com.daltavan.f1.R
import com.daltavan.f1.data.ServerTestSupport
import com.daltavan.f1.feature.widgets.WidgetTestSupport.place
import com.daltavan.f1.feature.widgets.WidgetTestSupport.rootDescription
import com.daltavan.f1.feature.widgets.WidgetTestSupport.waitFor
import com.daltavan.f1.util.GridOnePreferences
import java.net.URL
import java.time.Instant
import java.time.Year
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, sdk = [35])
class DriverPointsWidgetsTest {
    /**
     * Started before any widget is placed, because both the widget data and the standings read
     * below come from it.
     */
    init { ServerTestSupport.start() }

    private val context: Application = RuntimeEnvironment.getApplication()

    /**
     * Null until the gate text view exists on the widget, which the waits use to know the first
     * render happened.
     */
    private fun gateText(id: Int): String? =
        shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id)?.findViewById<TextView>(R.id.widget_subscription_gate_text)?.text?.toString()

    /** Test code only: a signed-in member. */
    private fun becomeMember() {
        // Writes the member state and the signed-in flag to preferences; the widgets render
        // differently once both are set.
        GridOnePreferences.saveMemberState(context, true, "plan", false, null)
        GridOnePreferences.setLoggedIn(context, true)
    }

    /**
     * Reads current-season standings in English straight from the server, giving the order and
     * values the widgets must match.
     */
    private fun serverDriverStandings(): List<JsonObject> =
        Json.parseToJsonElement(
            URL("${ServerTestSupport.server.baseUrl}/api/v1/f1/drivers/standings?season_year=${Year.now().value}&locale=en").readText(),
        ).jsonArray.map { it.jsonObject }

    /**
     * A missing key throws here and fails the test.
     */
    private fun JsonObject.text(key: String) = this[key]!!.jsonPrimitive.content

    /** This season's rounds from the data file, in order, with the round that has not ended yet first. */
    private fun comingRaceNames(): List<String> {
        // A round counts as coming when any of its sessions has a date_end at or after now;
        // sorting by round first keeps calendar order, so the first entry is the next race.
        val now = Instant.now()
        return ServerTestSupport.dataFile("meetings.json").map { it.jsonObject }
            .filter { it["season_year"]!!.jsonPrimitive.int == Year.now().value }
            .sortedBy { it["round"]!!.jsonPrimitive.int }
            .filter { m -> m["sessions"]!!.jsonArray.any { Instant.parse(it.jsonObject.text("date_end")) >= now } }
            .map { it["race_name"]!!.jsonObject.text("en") }
    }

    @Test
    fun timelineShowsTheGateThenTheLeadersPointsToAMember() {
        val id = place(DriverTimelineAppWidgetProvider::class.java, 51)
        waitFor { gateText(id) != null }
        // For a signed-out non-member, the small timeline shows the small unlock text.
        assertEquals(context.getString(R.string.widget_subscribe_unlock_small), gateText(id))

        becomeMember()
        // Placing the same id again re-renders it under the new member state.
        place(DriverTimelineAppWidgetProvider::class.java, id)
        waitFor { rootDescription(id)?.contains("PTS") == true }

        // With no favourite chosen, the widget follows the championship leader.
        val leader = serverDriverStandings().first()
        val points = leader["points"]!!.jsonPrimitive.double
        val text = rootDescription(id)!!
        assertTrue(text, text.contains(leader.text("family_name")))
        // Whole-number points print without decimals: 25.0 must appear as "25 PTS", while 12.5
        // stays "12.5 PTS"; the leader shows as position 01.
        assertTrue(text, text.contains("01 POS · ${if (points % 1.0 == 0.0) points.toInt() else points} PTS"))
    }

    @Test
    fun rankingMediumShowsTheGateThenTheTopThreeToAMember() {
        val id = place(DriverRankingMediumWidgetProvider::class.java, 52)
        waitFor { gateText(id) != null }
        assertEquals(context.getString(R.string.widget_subscribe_unlock), gateText(id))

        becomeMember()
        place(DriverRankingMediumWidgetProvider::class.java, id)
        waitFor { rootDescription(id)?.contains("PTS") == true }

        val text = rootDescription(id)!!
        // Each of the top three must appear as zero-padded rank, code and a space, in server
        // order, for example "01 " followed by the leader's code.
        serverDriverStandings().take(3).forEachIndexed { index, driver ->
            assertTrue(text, text.contains("0${index + 1} ${driver.text("code")} "))
        }
    }

    @Test
    fun raceFutureLargeListsTheRoundsAfterTheNextRace() {
        becomeMember()
        val id = place(RaceFutureLargeWidgetProvider::class.java, 53)
        val coming = comingRaceNames()
        // Waits for the next race's name, then checks that it leads the text and that the
        // following four coming rounds appear too.
        waitFor { rootDescription(id)?.contains(coming.first()) == true }

        val text = rootDescription(id)!!
        assertTrue(text, text.startsWith(coming.first()))
        coming.drop(1).take(4).forEach { assertTrue(text, text.contains(it)) }
    }

    @Test
    fun seasonScheduleLargeShowsTheNextRaceAndRoundsDone() {
        becomeMember()
        val id = place(SeasonScheduleLargeWidgetProvider::class.java, 54)
        val coming = comingRaceNames()
        waitFor { rootDescription(id)?.contains("ROUNDS") == true }

        // The total is every meeting of the current year, and rounds done is the total minus the
        // coming ones: 24 meetings with 10 coming must show "14/24 ROUNDS".
        val total = ServerTestSupport.dataFile("meetings.json")
            .count { it.jsonObject["season_year"]!!.jsonPrimitive.int == Year.now().value }
        val text = rootDescription(id)!!
        assertTrue(text, text.startsWith(coming.first()))
        assertTrue(text, text.contains("${total - coming.size}/$total ROUNDS"))
    }

    @Test
    fun chartLargeRefreshRedrawsAndArmsTheNextAlarm() {
        becomeMember()
        val id = place(DriverChartLargeWidgetProvider::class.java, 55)
        // Triggers the provider's refresh action with a broadcast aimed at the provider class.
        context.sendBroadcast(
            Intent(context, DriverChartLargeWidgetProvider::class.java)
                .setAction("com.daltavan.f1.feature.widgets.DRIVER_CHART_LARGE_REFRESH"),
        )
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // Keeps only the scheduled alarms whose pending intent targets this provider, ignoring
        // alarms set for other widgets.
        fun chartAlarms() = alarms.scheduledAlarms.filter {
            shadowOf(it.operation).savedIntent.component?.className == DriverChartLargeWidgetProvider::class.java.name
        }
        waitFor { chartAlarms().isNotEmpty() }

        // Placing the widget sets no alarm (onEnabled never ran); the refresh pass arms the next one.
        assertEquals(1, chartAlarms().size)
        val text = rootDescription(id)!!
        // After the refresh, the chart text must start with the leader's given name.
        assertTrue(text, text.startsWith(serverDriverStandings().first().text("given_name")))
    }
}
