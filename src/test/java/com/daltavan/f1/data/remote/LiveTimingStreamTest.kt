/*
 * Runs LiveTimingWebSocketClient against the test server's live replay, which starts at the
 * session's beginning and sends a frame every 20 ms. Callbacks collect timing and position frames
 * into thread-safe lists and count down a latch on SessionEnded, and the test reads the lists only
 * after that latch. The three tests cover the final running order and gaps, streaming across the
 * loss of one of two networks, and negotiate failing outside the session.
 */
package com.daltavan.f1.data.remote

import android.app.Application
import android.net.ConnectivityManager
import com.daltavan.f1.data.ServerTestSupport
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork

/**
 * The live-timing client against the replacement server's LiveService: GetSession gives a token
 * only while the session is on, and Subscribe carries the replayed race (leader, gaps, positions on
 * the outline) until SESSION_ENDED.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LiveTimingStreamTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    init {
        // Runs for each test instance, so every test starts with this replay clock and frame rate;
        // noSessionOnMeansNoToken then moves the clock itself.
        ServerTestSupport.startLiveReplay(frameMs = 20)
    }

    @Test
    fun streamCarriesTheReplayedRaceUntilTheSessionEnds() {
        // Callbacks may arrive off the test thread, hence CopyOnWriteArrayList and latches rather
        // than plain lists.
        val timing = CopyOnWriteArrayList<LiveTimingData>()
        val positions = CopyOnWriteArrayList<LivePositionData>()
        val ended = CountDownLatch(1)
        val client = LiveTimingWebSocketClient(app)
        client.start(
            onData = { timing += it },
            onPosition = { positions += it },
            onSystem = { if (it is SystemMessage.SessionEnded) ended.countDown() },
        )
        // await returns false after 30 seconds, failing the test instead of hanging if the session
        // never ends.
        assertTrue(ended.await(30, TimeUnit.SECONDS))
        client.disconnect()

        val final = timing.last()
        assertEquals("Finished", final.sessionStatus)
        assertEquals(12, final.currentLap)
        val order = final.drivers.sortedBy { it.position }
        assertEquals("VER", order.first().tla)
        // The leader has no car ahead, so its gap is the empty string, while everyone behind must
        // show a gap of the form +1.234.
        assertEquals("", order.first().gapToAhead)
        // Gaps are the differences of the summed lap times at the finish.
        assertTrue(order.drop(1).toString(), order.drop(1).all { it.gapToAhead.matches(Regex("\\+\\d+\\.\\d{3}")) })
        // Laps never go backwards from one frame to the next; the !! operators fail the test if
        // any frame lacks a current lap.
        assertTrue(timing.map { it.currentLap }.zipWithNext().all { (a, b) -> a!! <= b!! })
        // orEmpty turns a missing outline into zero points, which fails the check below that needs
        // at least three.
        val outline = positions.first().trackOutline.orEmpty()
        assertTrue(outline.size >= 3)
        assertEquals(6, positions.last().drivers.size)
    }

    @Test
    fun streamGoesOnWhenWifiDropsAndMobileDataStays() {
        val streaming = CountDownLatch(1)
        val ended = CountDownLatch(1)
        val client = LiveTimingWebSocketClient(app)
        client.start(onData = { streaming.countDown() }, onSystem = { if (it is SystemMessage.SessionEnded) ended.countDown() })
        assertTrue(streaming.await(30, TimeUnit.SECONDS))
        // single() also asserts that the client registered exactly one network callback.
        val networkCallback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        val wifi = ShadowNetwork.newInstance(1)
        networkCallback.onAvailable(wifi)
        networkCallback.onAvailable(ShadowNetwork.newInstance(2))
        // With network 2 still available, losing network 1 must not stop the stream, shown by the
        // session still reaching its end.
        networkCallback.onLost(wifi)
        assertTrue(ended.await(30, TimeUnit.SECONDS))
        client.disconnect()
    }

    @Test
    fun noSessionOnMeansNoToken() {
        // With the server clock set before the session, GetSession gives no token, and negotiate
        // surfaces that as this message.
        System.setProperty("gridone.server.now", "2025-04-06T04:00:00Z")
        val error = runCatching { runBlocking { LiveTimingWebSocketClient(app).negotiate() } }.exceptionOrNull()
        assertEquals("Live session unavailable", error?.message)
    }
}
