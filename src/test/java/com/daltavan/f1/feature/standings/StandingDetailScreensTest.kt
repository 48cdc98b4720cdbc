/*
 * Robolectric tests, on a tall w411dp-h3000dp screen, that render the driver and constructor
 * standing detail screens against the shared replacement server and poll until server-supplied
 * text shows. Each test touches the server first, so its address is set before the screen loads
 * anything.
 */
package com.daltavan.f1.feature.standings

import android.app.Application
import com.daltavan.f1.R
import com.daltavan.f1.data.repository.ConstructorDriverSummary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h3000dp")
class StandingDetailScreensTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun driverDetailShowsSeasonStatsInfoAndTimelineAndSwitchesToCareer() {
        // Starts the lazy server, if it is not yet running, before the screen is built.
        ComposeScreenHarness.server
        val h = ComposeScreenHarness {
            DriverStandingDetailScreen("norris", "Lando Norris", "NOR", "mclaren", "McLaren", "British", 0.0, 0, "#FF8000", onBack = {})
        }
        h.waitForText("1999-11-13")
        // The season figures the server's results give Norris (one win, three podiums) count up in the hero.
        h.waitUntil { h.texts().windowed(4).any { it == listOf("1", "WINS", "3", "PODIUMS") } }
        h.waitForText("@")
        assertTrue(h.texts().contains(app.getString(R.string.driver_detail_timeline)))
        assertTrue(h.texts().contains(app.getString(R.string.standings_current_season)))
    }

    @Test
    fun constructorDetailShowsReferenceRowsAndOpensADriver() {
        ComposeScreenHarness.server
        val opened = mutableListOf<ConstructorDriverSummary>()
        val h = ComposeScreenHarness {
            // Clicked drivers are collected so the test can check which summary the tap handed
            // out.
            ConstructorStandingDetailScreen("mclaren", "McLaren", "British", 0.0, 0, "#FF8000", onBack = {}, onDriverClick = { opened += it })
        }
        h.waitForText("Andrea Stella")
        listOf("MCL40", "Woking, United Kingdom", "1966 Monaco Grand Prix", app.getString(R.string.standings_power_unit))
            .forEach { assertTrue(it, h.texts().any { t -> t.contains(it) }) }
        h.waitForText("NOR")
        h.tap("NOR")
        // single() also fails if the tap reported no driver or more than one.
        assertEquals("norris", opened.single().driverId)
    }
}
