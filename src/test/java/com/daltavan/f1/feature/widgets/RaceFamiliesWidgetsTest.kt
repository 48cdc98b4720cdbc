/*
 * Tests the race widget families against meetings.json on the test server. `season` keeps this
 * calendar year's meetings, and `coming` derives the rounds that still have an unfinished session.
 * `placeAll` places a list of providers at consecutive ids, waits on each in turn, and returns
 * their descriptions. The tests compare those descriptions with the next race name or with the
 * season progress counts. Because both fields read the clock, the data must contain meetings for
 * the current year.
 */
package com.daltavan.f1.feature.widgets

import android.app.Application
import android.appwidget.AppWidgetManager
import android.view.View
import com.daltavan.f1.R
import com.daltavan.f1.data.ServerTestSupport
import com.daltavan.f1.feature.widgets.WidgetTestSupport.place
import com.daltavan.f1.feature.widgets.WidgetTestSupport.rootDescription
import com.daltavan.f1.feature.widgets.WidgetTestSupport.waitFor
import com.daltavan.f1.util.GridOnePreferences
import java.time.Instant
import java.time.Year
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, sdk = [35])
class RaceFamiliesWidgetsTest {
    init { ServerTestSupport.start() }

    private val context: Application = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)

    /**
     * The year comes from the system clock, so the season follows the date the tests run on.
     */
    private val season = ServerTestSupport.dataFile("meetings.json").map { it.jsonObject }
        .filter { it["season_year"]!!.jsonPrimitive.int == Year.now().value }

    /** This season's rounds that have not ended yet, in round order, by their English name. */
    private val coming = season.sortedBy { it["round"]!!.jsonPrimitive.int }
        .filter { m -> m["sessions"]!!.jsonArray.any { Instant.parse(it.jsonObject["date_end"]!!.jsonPrimitive.content) >= Instant.now() } }
        .map { it["race_name"]!!.jsonObject["en"]!!.jsonPrimitive.content }

    /** Test code only: a signed-in member. */
    private fun becomeMember() {
        GridOnePreferences.saveMemberState(context, true, "plan", false, null)
        GridOnePreferences.setLoggedIn(context, true)
    }

    /**
     * Ids run from `firstId` upward in argument order. Each widget is waited on in turn, then all
     * descriptions are read again after the waits so the returned list holds final texts.
     */
    private fun placeAll(vararg providers: Class<out android.appwidget.AppWidgetProvider>, firstId: Int, done: (String?) -> Boolean) =
        providers.mapIndexed { index, provider -> place(provider, firstId + index) }
            .onEach { id -> waitFor { done(rootDescription(id)) } }
            .map { rootDescription(it) }

    @Test
    fun raceTrackFamilyNamesTheNextRace() {
        // Ids 81 to 83; each description must equal the next race's English name exactly.
        val texts = placeAll(
            RaceTrackSmallWidgetProvider::class.java,
            RaceTrackScheduleMediumWidgetProvider::class.java,
            RaceLargeWidgetProvider::class.java,
            firstId = 81,
        ) { it == coming.first() }
        texts.forEach { assertEquals(coming.first(), it) }
    }

    @Test
    fun classicScheduleFamilyNamesTheNextGrandPrixForAMember() {
        becomeMember()
        // Ids 84 to 86. The comparison ignores case, and a null description never matches.
        val texts = placeAll(
            ClassicScheduleSmallWidgetProvider::class.java,
            ClassicScheduleMediumWidgetProvider::class.java,
            ClassicScheduleLargeWidgetProvider::class.java,
            firstId = 84,
        ) { it.equals(coming.first(), ignoreCase = true) }
        texts.forEach { assertTrue(it, it.equals(coming.first(), ignoreCase = true)) }
    }

    @Test
    fun sceneryThemeIsGatedThenEverySceneryWidgetNamesTheNextRace() {
        fun root(id: Int) = shadowOf(manager).getViewFor(id)
        // The SCENERY theme is stored for id 87 before placing, so the first draw as a non-member
        // shows the gate.
        WidgetFavoriteStore(context).saveScheduleTheme(87, ScheduleWidgetTheme.SCENERY)
        place(RaceScheduleAppWidgetProvider::class.java, 87)
        waitFor { root(87)?.findViewById<View>(R.id.widget_subscription_gate_text) != null }
        assertNotNull(root(87)?.findViewById<View>(R.id.widget_subscription_gate_text))

        becomeMember()
        // Id 87 is placed again as the first of four, so the schedule widget is redrawn as a
        // member, and the three scenery widgets get ids 88 to 90.
        val texts = placeAll(
            RaceScheduleAppWidgetProvider::class.java,
            RaceScenerySmallWidgetProvider::class.java,
            RaceSceneryMediumWidgetProvider::class.java,
            RaceSceneryLargeWidgetProvider::class.java,
            firstId = 87,
        ) { it == coming.first() }
        texts.forEach { assertEquals(coming.first(), it) }
        // The schedule widget with the SCENERY theme draws the scenery layout.
        val sceneryRoots = setOf(R.id.widget_small_scenery_root, R.id.widget_medium_scenery_root, R.id.widget_large_scenery_root)
        // The root view's id must be one of the three scenery roots, which proves the theme
        // switched the layout and not only the text.
        assertTrue(root(87)!!.id in sceneryRoots)
    }

    @Test
    fun seasonProgressFamilyCountsTheRoundsDone() {
        // For example, 24 meetings with 8 still coming gives done 16, rounds "16/24", and percent
        // `Math.round(1600f / 24)` = 67, so "67%".
        val total = season.size
        val done = total - coming.size
        val rounds = "$done/$total"
        val percent = "${Math.round(done * 100f / total)}%"
        // Free widgets at ids 92 to 94, waited on by the percent text; only the first, the medium
        // widget, is also checked for the rounds fraction.
        val free = placeAll(
            SeasonProgressMediumWidgetProvider::class.java,
            SeasonProgressSnapshotSmallWidgetProvider::class.java,
            SeasonProgressAppWidgetProvider::class.java,
            firstId = 92,
        ) { it?.contains(percent) == true }
        free.forEach { assertTrue(it, it!!.contains(percent)) }
        assertTrue(free[0], free[0]!!.contains(rounds))

        becomeMember()
        // Member-only bar widgets at ids 95 and 96 must show percent and rounds together with one
        // space between them, for example "67% 16/24".
        val bars = placeAll(
            SeasonProgressBarSmallWidgetProvider::class.java,
            SeasonProgressBarMediumWidgetProvider::class.java,
            firstId = 95,
        ) { it?.contains(rounds) == true }
        bars.forEach { assertTrue(it, it!!.contains("$percent $rounds")) }
    }
}
