/*
 * Robolectric tests that check the driver and team widget families against the standings the test
 * server returns. Each test computes the expected text from `standings()`, stores favourites in
 * `WidgetFavoriteStore`, and may unlock members through `becomeMember()` before placing widgets at
 * fixed ids. It then polls with `waitFor` until the widget's root content description matches, and
 * asserts on it. Favourites and membership must be written before a widget is placed, because
 * placing is what draws it; the flame test places the same id twice for that reason.
 */
package com.daltavan.f1.feature.widgets

import android.app.Application
import android.appwidget.AppWidgetManager
import android.view.View
import com.daltavan.f1.R
import com.daltavan.f1.data.ServerTestSupport
import com.daltavan.f1.data.repository.StandingsRepository
import com.daltavan.f1.data.repository.StandingsSnapshot
import com.daltavan.f1.data.repository.standingsPointsText
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.feature.widgets.WidgetTestSupport.place
import com.daltavan.f1.feature.widgets.WidgetTestSupport.rootDescription
import com.daltavan.f1.feature.widgets.WidgetTestSupport.waitFor
import com.daltavan.f1.util.GridOneLocale
import com.daltavan.f1.util.GridOnePreferences
import kotlinx.coroutines.runBlocking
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
class DriverTeamFamiliesWidgetsTest {
    /**
     * Kotlin runs init blocks and property initialisers in declaration order, so the test server
     * starts before `context` and `manager` below are set.
     */
    init { ServerTestSupport.start() }

    private val context: Application = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)

    /**
     * `runBlocking` lets each test load the same standings synchronously, with the current backend
     * locale key, so localised names line up with what the widgets show.
     */
    private fun standings(): StandingsSnapshot = runBlocking {
        StandingsRepository(context, false).loadStandings(localeKey = GridOneLocale.currentBackendLocaleKey(context))
    }

    /** Test code only: a signed-in member. */
    private fun becomeMember() {
        // Both the stored member state and the logged-in flag are written; the tests treat the
        // pair as what unlocks member-only widgets.
        GridOnePreferences.saveMemberState(context, true, "plan", false, null)
        GridOnePreferences.setLoggedIn(context, true)
    }

    @Test
    fun signatureFamilyShowsTheFavouriteDriverAndTheTapReplaysTheSignature() {
        // `first` throws if the server data has no driver with this id, which fails the test
        // before any widget is placed.
        val driver = standings().drivers.first { it.driverId == "leclerc" }
        // For example, a driver "A B" at position 3 with points text "100" gives "A B · P3 · 100
        // PTS", and every signature size must show exactly that.
        val expected = "${driver.driverName} · P${driver.position} · ${driver.points.standingsPointsText()} PTS"
        // Saved without a widget id, unlike the per-widget saves in other tests, so every
        // signature widget placed below picks it up.
        WidgetFavoriteStore(context).saveDriverId("leclerc")
        becomeMember()
        // Ids follow the list index: small gets 101, medium 102 and large 103, so the tap below
        // targets the small widget.
        val ids = listOf(
            DriverSignatureSmallWidgetProvider::class.java,
            DriverSignatureMediumWidgetProvider::class.java,
            DriverSignatureLargeWidgetProvider::class.java,
        ).mapIndexed { index, provider -> place(provider, 101 + index) }
        // Rendering is asynchronous, so each id is polled until its description matches, and the
        // assertion then checks the final text.
        ids.forEach { id ->
            waitFor { rootDescription(id) == expected }
            assertEquals(expected, rootDescription(id))
        }

        // A tap on the signature asks its own provider to replay the signature of that widget.
        shadowOf(manager).getViewFor(101).findViewById<View>(R.id.favorite_driver_signature_small_signature)!!.performClick()
        // `last()` takes the most recent broadcast, so this relies on the click being the last
        // broadcast sent.
        val replay = shadowOf(context).broadcastIntents.last()
        assertEquals(DriverSignatureReplay.ACTION_REPLAY, replay.action)
        // The replay must go to the small provider that owns widget 101, not to another size of
        // the family.
        assertEquals(DriverSignatureSmallWidgetProvider::class.java.name, replay.component!!.className)
        // The default of 0 makes a missing extra fail, since the widget id here is 101.
        assertEquals(101, replay.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
    }

    @Test
    fun flameThemeIsGatedThenNamesTheFavouriteTeam() {
        // The favourite team's standing is read first, so the name below comes from the same
        // snapshot.
        val team = standings().constructors.first { it.teamId == "ferrari" }
        WidgetFavoriteStore(context).saveTeamId("ferrari")
        // The theme is stored per widget id, so it must use id 111, the id placed next.
        WidgetFavoriteStore(context).saveTeamTheme(111, TeamWidgetTheme.FLAME)
        // The first placement happens before membership, so FLAME must draw the subscription gate.
        place(FavoriteTeamAppWidgetProvider::class.java, 111)
        // `root()` looks the view up again on each call, because every re-render replaces the
        // hosted view.
        fun root() = shadowOf(manager).getViewFor(111)
        waitFor { root()?.findViewById<View>(R.id.widget_subscription_gate_text) != null }
        assertNotNull(root()?.findViewById<View>(R.id.widget_subscription_gate_text))

        becomeMember()
        // Placing the same id again after joining draws it a second time, now as a member.
        place(FavoriteTeamAppWidgetProvider::class.java, 111)
        // The widget shows the catalogue's display name for the team, not the raw standings name.
        val name = F1EntityCatalog.teamWidgetDisplayName(team.teamId, team.teamName)
        // The test waits for the flame layout's root before reading the description, because the
        // gate layout was drawn first.
        waitFor { root()?.findViewById<View>(R.id.favorite_team_flame_root) != null }

        // The flame card names the favourite team (not the leader the widget shows without one).
        assertEquals(name, rootDescription(111))
    }

    @Test
    fun favouriteDriverFamilyShowsTheFavouritesPositionAndPointsToAMember() {
        val driver = standings().drivers.first { it.driverId == "leclerc" }
        // A word boundary before the points text and a space after it. For example, points text
        // "100" matches "100 PTS" but not "1100 PTS".
        val points = Regex("\\b${driver.points.standingsPointsText()} ")
        // The position may appear as "4", "P4" or "04", but the boundaries keep position 4 from
        // matching "14" or "P41".
        val position = Regex("\\bP?0?${driver.position}\\b")
        WidgetFavoriteStore(context).saveDriverId("leclerc")
        becomeMember()
        // Ids run from 121 to 128 in list order; each provider is placed and checked before the
        // next one.
        listOf(
            FavoriteDriverSmallWidgetProvider::class.java,
            FavoriteDriverMediumWidgetProvider::class.java,
            FavoriteDriverHeroSmallWidgetProvider::class.java,
            FavoriteDriverSnapshotSmallWidgetProvider::class.java,
            FavoriteDriverSnapshotMediumWidgetProvider::class.java,
            FavoriteDriverSnapshotLargeWidgetProvider::class.java,
            FavoriteDriverStatsMediumWidgetProvider::class.java,
            DriverStandingsLargeWidgetProvider::class.java,
        ).forEachIndexed { index, provider ->
            val id = place(provider, 121 + index)
            // The wait ends only once the points appear, so the surname and position checks below
            // see fully drawn text.
            waitFor { rootDescription(id)?.let { points.containsMatchIn(it) } == true }
            val text = rootDescription(id).orEmpty()
            // Only the last word of the driver's name is required, compared without case. The
            // failure message names the provider and includes the text it drew.
            assertTrue("${provider.simpleName}: $text", text.contains(driver.driverName.substringAfterLast(' '), ignoreCase = true))
            // Points and position are both required in the same description.
            assertTrue("${provider.simpleName}: $text", points.containsMatchIn(text) && position.containsMatchIn(text))
        }
    }

    @Test
    fun teamFamilyShowsTheFavouriteTeamAndTeamDriverTheFavouriteDriver() {
        val snapshot = standings()
        val team = snapshot.constructors.first { it.teamId == "ferrari" }
        // This is only a prefix; the check below uses `startsWith`, so the small, medium and large
        // team widgets may add more text after it.
        val expected = "${F1EntityCatalog.teamWidgetDisplayName(team.teamId, team.teamName)} · P${team.position} · " +
            "${team.points.standingsPointsText()} PTS"
        WidgetFavoriteStore(context).saveTeamId("ferrari")
        becomeMember()
        // Ids 131 to 133, matching the list order of small, medium and large.
        listOf(TeamSmallWidgetProvider::class.java, TeamMediumWidgetProvider::class.java, TeamLargeWidgetProvider::class.java)
            .forEachIndexed { index, provider ->
                val id = place(provider, 131 + index)
                waitFor { rootDescription(id)?.startsWith(expected) == true }
                assertTrue("${provider.simpleName}: ${rootDescription(id)}", rootDescription(id)!!.startsWith(expected))
            }

        // The team driver widget (Go+) shows the favourite driver on the team's art.
        WidgetFavoriteStore(context).saveDriverId("hamilton")
        val driver = snapshot.drivers.first { it.driverId == "hamilton" }
        // Id 134 does not collide with the three team widgets placed above.
        val id = place(TeamDriverSmallWidgetProvider::class.java, 134)
        waitFor { rootDescription(id)?.startsWith(driver.driverName) == true }
        // Unlike the team widgets, this one must equal the driver line exactly, with nothing after
        // it.
        assertEquals("${driver.driverName} · P${driver.position} · ${driver.points.standingsPointsText()} PTS", rootDescription(id))
    }
}
