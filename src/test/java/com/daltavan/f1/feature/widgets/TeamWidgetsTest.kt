/*
 * Tests the team widgets against the test server's standings. The first constructor in the
 * snapshot is treated as the leader, and its name comes from `F1EntityCatalog`. The tests place
 * providers at fixed ids, poll the root content description with `waitFor`, and check for the
 * leader line, the gate shown for a member theme, and the battle between the leading team's two
 * top drivers. The last test places a battle widget before joining, then sends its refresh
 * broadcast. It then expects exactly one alarm for that provider and the team's top driver in the
 * redrawn text.
 */
package com.daltavan.f1.feature.widgets

import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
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
class TeamWidgetsTest {
    init { ServerTestSupport.start() }

    private val context: Application = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)

    /** The season's standings as the server answers them. */
    private fun standings(): StandingsSnapshot = runBlocking {
        StandingsRepository(context, false).loadStandings(localeKey = GridOneLocale.currentBackendLocaleKey(context))
    }

    @Test
    fun freeTeamSnapshotShowsTheLeadingTeamFromTheServer() {
        // The expected text hard-codes P1, so the first constructor must be the standings leader.
        val leader = standings().constructors.first()
        val expected = "${F1EntityCatalog.teamWidgetDisplayName(leader.teamId, leader.teamName)} · P1 · " +
            "${leader.points.standingsPointsText()} PTS"

        // No favourite team is stored and no membership is set, so this free widget shows the
        // leader.
        val id = place(FavoriteTeamSnapshotSmallWidgetProvider::class.java, 61)
        waitFor { rootDescription(id)?.startsWith(expected) == true }

        val text = rootDescription(id)
        assertTrue(text, text!!.startsWith(expected))
    }

    @Test
    fun consolidatedTeamWidgetRendersClassicAndGatesAMemberTheme() {
        val leader = standings().constructors.first()
        val name = F1EntityCatalog.teamWidgetDisplayName(leader.teamId, leader.teamName)
        // With no favourite team stored, the classic theme falls back to the leader.
        val id = place(FavoriteTeamAppWidgetProvider::class.java, 62)
        // The wait ends on the points text; the prefix check below then requires the "name · P1"
        // start.
        waitFor { rootDescription(id)?.contains("${leader.points.standingsPointsText()} PTS") == true }
        val text = rootDescription(id)
        assertTrue(text, text!!.startsWith("$name · P1"))

        // GRAFFITI needs membership, so a non-member sees the gate in its place.
        WidgetFavoriteStore(context).saveTeamTheme(id, TeamWidgetTheme.GRAFFITI)
        // Placing the same id again after storing the theme redraws it under GRAFFITI.
        place(FavoriteTeamAppWidgetProvider::class.java, id)
        waitFor { shadowOf(manager).getViewFor(id)?.findViewById<View>(R.id.widget_subscription_gate_text) != null }
        assertNotNull(shadowOf(manager).getViewFor(id)?.findViewById<View>(R.id.widget_subscription_gate_text))
    }

    @Test
    fun teamBattleShowsBothDriversOfTheLeadingTeamForAMember() {
        val snapshot = standings()
        val leader = snapshot.constructors.first()
        // The two drivers of the leading team with the most points; the battle widget must show
        // both.
        val pair = snapshot.drivers.filter { it.teamId == leader.teamId }.sortedByDescending { it.points }.take(2)

        // Test code only: a signed-in member sees the battle instead of the gate.
        GridOnePreferences.saveMemberState(context, true, "plan", false, null)
        GridOnePreferences.setLoggedIn(context, true)
        // Each battle entry is "name points PTS", with no separators between the parts, unlike the
        // standings lines.
        val expected = pair.map { "${it.driverName} ${it.points.standingsPointsText()} PTS" }
        val id = place(TeamBattleMediumWidgetProvider::class.java, 63)
        // The widget is polled until every expected entry is present.
        waitFor { expected.all { rootDescription(id)?.contains(it) == true } }

        val text = rootDescription(id)
        expected.forEach { assertTrue(text, text!!.contains(it)) }
    }

    @Test
    fun teamBattleRefreshDrawsTheBattleForANewMemberAndArmsTheNextAlarm() {
        val snapshot = standings()
        val leader = snapshot.constructors.first()
        // Only the leading team's top scorer must appear after the refresh.
        val top = snapshot.drivers.filter { it.teamId == leader.teamId }.maxBy { it.points }
        // Placed while not a member (the gate); the refresh pass after joining loads the battle.
        val id = place(TeamBattleMediumWidgetProvider::class.java, 64)
        GridOnePreferences.saveMemberState(context, true, "plan", false, null)
        GridOnePreferences.setLoggedIn(context, true)
        // The explicit component sends the refresh action only to this provider.
        context.sendBroadcast(
            Intent(context, TeamBattleMediumWidgetProvider::class.java)
                .setAction("com.daltavan.f1.feature.widgets.TEAM_BATTLE_MEDIUM_REFRESH"),
        )
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // The filter keeps only alarms whose saved intent targets the battle provider.
        fun battleAlarms() = alarms.scheduledAlarms.filter {
            shadowOf(it.operation).savedIntent.component?.className == TeamBattleMediumWidgetProvider::class.java.name
        }
        waitFor { battleAlarms().isNotEmpty() }
        // Exactly one alarm for this provider, so the refresh does not leave duplicates behind.
        assertEquals(1, battleAlarms().size)
        assertTrue(rootDescription(id), rootDescription(id).orEmpty().contains(top.driverName))
    }
}
