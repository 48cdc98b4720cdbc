package com.daltavan.f1.feature.livetiming

import android.animation.ValueAnimator
import android.app.Application
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.mutableStateOf
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.daltavan.f1.R
import com.daltavan.f1.billing.ChinaCdkRedeemService
import com.daltavan.f1.data.ServerTestSupport
import com.daltavan.f1.feature.schedule.ComposeTestHost
import com.daltavan.f1.feature.schedule.FakeBillingService
import com.daltavan.f1.feature.schedule.FakeLoginService
import com.daltavan.f1.feature.standings.StandingsMode
import com.daltavan.f1.screenshot.ScreenshotCaptureCoordinator
import com.daltavan.f1.ui.GridOneAppNavHostContent
import com.daltavan.f1.ui.liveTrack3DRoute
import dev.chrisbanes.haze.HazeState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The live 3D track page, opened through the app's nav graph, streams the replayed Japanese Grand
 * Prix itself and lists the running order in its timing panel (position, then driver code) under its
 * column headers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h1600dp")
class LiveTrack3DPageTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    init {
        System.setProperty("gridone.server.now", "2025-04-06T05:30:00Z")
        System.setProperty("gridone.server.live.frameMs", "600000")
        ServerTestSupport.start()
    }

    @After
    fun clearClock() = listOf("gridone.server.now", "gridone.server.live.frameMs").forEach(System::clearProperty)

    @Test
    fun timingPanelShowsTheReplayedRunningOrder() {
        // As on a phone with animations off: the track stands still instead of turning forever.
        ValueAnimator.setDurationScale(0f)
        lateinit var nav: NavHostController
        val host = ComposeTestHost {
            nav = rememberNavController()
            GridOneAppNavHostContent(
                false, HazeState(), nav, FakeBillingService(), FakeLoginService(false), 0L, app, false,
                ScreenshotCaptureCoordinator(app), ChinaCdkRedeemService(app), mutableStateOf(StandingsMode.Drivers),
            )(PaddingValues())
        }
        nav.navigate(
            liveTrack3DRoute(
                LiveTimingInitialContext(
                    "Japanese Grand Prix", "suzuka", "Suzuka", "Japan", "Race", "Race", 1743915600, 1743922800,
                ),
            ),
        )
        host.waitFor("HAM")
        val texts = host.texts()
        val codes = listOf("VER", "NOR", "PIA", "LEC", "HAM", "TSU")
        val panel = codes.associateWith { texts[texts.indexOf(it) - 1] }
        // A quarter into the replay (lap 3) Norris leads and Leclerc has just got by Verstappen.
        assertEquals(mapOf("NOR" to "1", "LEC" to "2", "VER" to "3", "PIA" to "4", "TSU" to "5", "HAM" to "6"), panel)
        // The table's column headers head it.
        val headers = listOf(R.string.track3d_table_rank, R.string.track3d_table_gap).map(app::getString)
        assertEquals(headers, texts.subList(texts.indexOf(headers[0]), texts.indexOf(headers[0]) + 2))
    }
}
