/*
 * Loads ScheduleViewModel from the test server, then composes its featured, upcoming and first
 * past race items directly in a LazyColumn and checks their texts. After the UI checks it switches
 * the view model to finished mode, asks for the featured circuit's 3D outline and waits until
 * loading ends. waitUntil alternates idling and sleeping and fails after 300 tries.
 */
package com.daltavan.f1.feature.schedule

import android.app.Application
import android.os.Looper
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import com.daltavan.f1.R
import com.daltavan.f1.data.ServerTestSupport
import com.daltavan.f1.util.RaceTrackPresentation
import com.daltavan.f1.util.TrackOutlineLoadState
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h2400dp")
class ScheduleCalendarTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    init { ServerTestSupport.start() }

    /**
     * Up to 300 rounds 50 ms apart, roughly 15 seconds plus idle time. Unlike
     * ComposeTestHost.waitUntil, it throws instead of returning on timeout.
     */
    private fun waitUntil(check: () -> Boolean) {
        repeat(300) {
            if (check()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        error("condition never held")
    }

    @Test
    fun upcomingCalendarFinishedSwitchAndFeaturedOutline() {
        val model = ScheduleViewModel(context)
        // Requires races present and loading finished, so an early state with races but still
        // loading is not read.
        waitUntil { model.uiState.value.races.isNotEmpty() && !model.uiState.value.isLoading }
        val state = model.uiState.value
        val featured = state.featuredRace!!
        // The featured race is expected to be meeting 1264.
        assertEquals(1264, featured.meetingId)

        val host = ComposeTestHost {
            val density = LocalDensity.current
            val now = remember { mutableStateOf(Instant.now()) }
            val presentation = remember { mutableStateOf(RaceTrackPresentation.StaticMap) }
            // Drops the first upcoming race, so the listed items start at upcomingRaces[1], which
            // an assertion below checks.
            val remaining = state.upcomingRaces.drop(1)
            LazyColumn {
                item {
                    with(FeaturedRaceHeaderItem(featured, false, density, null, TrackOutlineLoadState.Idle, {}, now, presentation)) { Content() }
                }
                items(remaining.size) { index -> with(UpcomingRaceItemContent(remaining, remaining, {})) { Content(index) } }
                item {
                    // The past item gets a new state holding the uiState value of this moment, so
                    // later model changes do not reach it.
                    with(FirstPastRaceItem(state.pastRaces.first(), 24f, {}, model.uiState.let { flow -> mutableStateOf(flow.value) })) { Content() }
                }
            }
        }
        assertTrue(host.has("Japanese Grand Prix"))
        assertTrue(host.has(context.getString(R.string.schedule_countdown_days)))
        assertTrue(host.has(state.upcomingRaces[1].raceName))
        assertTrue(host.has("Australian Grand Prix"))
        // The podium line reads "P1 " followed by the code of the driver in position 1.
        assertTrue(host.has("P1 " + state.pastRaces.first().podiumPreview.first { it.position == 1 }.driverCode))

        // setMode updates uiState at once, so no wait is needed before the assert.
        model.setMode(ScheduleDisplayMode.Finished)
        assertEquals(ScheduleDisplayMode.Finished, model.uiState.value.displayMode)

        model.updateFeaturedTrackOutline(featured.circuitId, shouldLoadThreeD = true)
        // Waits for loading to end, then expects Available rather than any other outcome.
        waitUntil { model.uiState.value.featuredTrackLoadState != TrackOutlineLoadState.Loading }
        assertEquals(TrackOutlineLoadState.Available, model.uiState.value.featuredTrackLoadState)
    }
}
