/*
 * Robolectric tests that render the session results and starting grid screens against the test
 * server started in init. They wait for server rows before tapping phase tabs or result rows.
 * Every lookup is by shown text through ComposeTestHost.
 */
package com.daltavan.f1.feature.sessionresults

import android.app.Application
import com.daltavan.f1.R
import com.daltavan.f1.data.ServerTestSupport
import com.daltavan.f1.feature.schedule.ComposeTestHost
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionResultsScreenTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    /**
     * Runs as each test instance is built, before any screen asks for its rows.
     */
    init { ServerTestSupport.start() }

    @Test
    fun qualifyingTabsShowEachPhaseTime() {
        val host = ComposeTestHost {
            SessionResultsScreen(1263, 12632, "Qualifying", "Australian Grand Prix", 3, "albert_park", "Albert Park", "Australia", "AUS", onBack = {})
        }
        // Waiting for a result row first makes the tab taps below act on loaded data rather than a
        // loading state.
        host.waitFor("Piastri")
        host.click(context.getString(R.string.session_results_phase_q3))
        assertTrue(host.has("1:15.096"))
        host.click(context.getString(R.string.session_results_phase_q1))
        assertTrue(host.has("1:15.996"))
    }

    @Test
    fun raceRowsExpandToShowTheGapToTheLeader() {
        val host = ComposeTestHost {
            SessionResultsScreen(1263, 12633, "Race", "Australian Grand Prix", 3, "albert_park", "Albert Park", "Australia", "AUS", onBack = {})
        }
        host.waitFor("Verstappen")
        // Formatted with an empty argument, which gives the label without any gap value.
        val leaderGap = context.getString(R.string.session_results_leader_gap, "")
        assertFalse(host.has(leaderGap))
        host.click("Verstappen")
        assertTrue(host.has(leaderGap))
        // A second tap collapses the row again.
        host.click("Verstappen")
        assertFalse(host.has(leaderGap))
    }

    @Test
    fun startingGridListsTheGrid() {
        val host = ComposeTestHost {
            StartingGridScreen(1263, 12633, "Australian Grand Prix", 3, "Australia", "AUS", "albert_park", "Albert Park", onBack = {})
        }
        host.waitFor(context.getString(R.string.starting_grid_title))
        host.waitFor("Piastri")
        // The fastest-lap label takes a driver code, so this also checks which driver the grid
        // marks.
        host.waitFor(context.getString(R.string.session_results_fastest_lap, "NOR"))
    }
}
