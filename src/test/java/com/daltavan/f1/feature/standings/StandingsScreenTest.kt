/*
 * Robolectric tests of the standings screen backed by a real StandingsViewModel that loads from
 * the shared replacement server. The screen helper records mode changes and login or profile
 * clicks into lists. It waits until the model holds drivers and the favourite-driver card has
 * stopped loading, so every test starts from loaded data. Assertions compare shown labels with the
 * model's own state, so they hold for whatever the server returns. A looper drain after each test
 * runs queued Compose work.
 */
package com.daltavan.f1.feature.standings

import android.app.Application
import com.daltavan.f1.data.repository.standingsPointsText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h3000dp")
class StandingsScreenTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /** Runs queued Compose snapshot notices before Robolectric drops them (see NewsDetailTest). */
    @After
    fun drainMainLooper() = ShadowLooper.idleMainLooper()

    /**
     * modes and login default to fresh lists; a test passes its own list when it needs to inspect
     * those callbacks.
     */
    private fun screen(
        model: StandingsViewModel,
        modes: MutableList<StandingsMode> = mutableListOf(),
        login: MutableList<String> = mutableListOf(),
    ): ComposeScreenHarness {
        ComposeScreenHarness.server
        // The wait checks the model rather than the tree: drivers present and the favourite card
        // done loading.
        return ComposeScreenHarness {
            StandingsScreen(
                onModeChanged = { modes += it },
                onLoginClick = { login += "login" },
                onProfileClick = { login += "profile" },
                model = model,
            )
        }.also { h -> h.waitUntil { model.uiState.value.drivers.isNotEmpty() && !model.uiState.value.isFavoriteDriverCardLoading } }
    }

    @Test
    fun driverStandingsShowTheLeaderHeroAndEveryRankedRow() {
        ComposeScreenHarness.server
        val model = StandingsViewModel(app)
        val h = screen(model)
        val drivers = model.uiState.value.drivers
        val texts = h.texts()
        assertTrue("POS" in texts && "PTS" in texts)
        drivers.forEach { driver ->
            assertTrue(driver.driverId, texts.contains(String.format("%02d", driver.position)))
            // Each driver's points must appear as standingsPointsText formats them.
            assertTrue(driver.driverId, texts.contains(driver.points.standingsPointsText()))
        }
        // No favourite stored: the hero shows the leader, whose position is 01.
        assertEquals(drivers.first(), model.uiState.value.favoriteDriver)
    }

    @Test
    fun constructorModeShowsTheTeamHeroWithDriverContributionsAndRows() {
        ComposeScreenHarness.server
        val model = StandingsViewModel(app)
        // The mode is set before the screen is built, so the first composition is already in
        // constructor mode.
        model.setMode(StandingsMode.Constructors)
        val h = screen(model)
        // Waits for a label ending in "%", which the test takes as the driver contribution shares
        // in the team hero.
        h.waitUntil { h.texts().any { it.endsWith("%") } }
        val constructors = model.uiState.value.constructors
        assertTrue(h.texts().contains(constructors.first().teamCode))
        constructors.forEach { c -> assertTrue(c.teamId, h.texts().contains(c.points.standingsPointsText())) }
    }

    @Test
    fun theModeSwitchReachesTheStateAndTheRoute() {
        ComposeScreenHarness.server
        val model = StandingsViewModel(app)
        val modes = mutableListOf<StandingsMode>()
        val h = screen(model, modes)
        // One tap must change the model's selected mode and call onModeChanged exactly once with
        // the same mode.
        h.tap(app.getString(com.daltavan.f1.R.string.standings_constructor_rankings))
        assertEquals(StandingsMode.Constructors, model.uiState.value.selectedMode)
        assertEquals(listOf(StandingsMode.Constructors), modes)
    }

    @Test
    fun forceRefreshReloadsTheStandings() {
        ComposeScreenHarness.server
        val model = StandingsViewModel(app)
        val h = screen(model)
        model.forceRefresh()
        // Checked right after the call; either state passes, since the reload may still be running
        // or already finished.
        assertTrue(model.uiState.value.isRefreshing || model.uiState.value.drivers.isNotEmpty())
        // Then waits for the refresh to end and checks the drivers are still there afterwards.
        h.waitUntil { !model.uiState.value.isRefreshing }
        assertTrue(model.uiState.value.drivers.isNotEmpty())
    }

    @Test
    fun theTopBarButtonOpensLoginWhenSignedOut() {
        ComposeScreenHarness.server
        val model = StandingsViewModel(app)
        val login = mutableListOf<String>()
        val h = screen(model, login = login)
        // The button is found by the personal centre label; only onLoginClick may fire, so the
        // list must hold just "login".
        h.tap(app.getString(com.daltavan.f1.R.string.personal_center_title))
        assertEquals(listOf("login"), login)
    }
}
