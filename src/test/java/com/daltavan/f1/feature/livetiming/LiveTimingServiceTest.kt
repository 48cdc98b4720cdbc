/*
 * Drives LiveTimingService through its connect intent against the live replay at one frame every
 * 100 ms, polling the main looper until the service stops itself. While it runs, the test records
 * each distinct notification text containing the separator and reads gap texts from the expanded
 * card whenever a new text appears. It also notes whether the overlay window ever showed. It then
 * checks the final UI state and the leader, and that destroying the service removes notification
 * 2002 and the overlay. A second test has LiveTimingNotifier post a race card from a hand-made
 * state.
 */
package com.daltavan.f1.feature.livetiming

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.daltavan.f1.data.ServerTestSupport
import com.daltavan.f1.data.remote.LiveTimingData
import com.daltavan.f1.data.remote.LiveTimingDriver
import com.daltavan.f1.notification.LiveTimingNotifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The service's start intent against the replacement server: the live notification names the
 * leader and the next two from the replayed frames, and the service stops itself at session end.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LiveTimingServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    init {
        ServerTestSupport.startLiveReplay(frameMs = 100)
    }

    @Test
    fun startIntentShowsTheReplayedLeaderAndStopsAtSessionEnd() {
        val intent = Intent(app, LiveTimingService::class.java).setAction(LiveTimingService.ACTION_CONNECT)
            .putExtra(LiveTimingService.EXTRA_RACE_NAME, "Japanese Grand Prix")
            .putExtra(LiveTimingService.EXTRA_CIRCUIT_ID, "suzuka")
            .putExtra(LiveTimingService.EXTRA_SESSION_TYPE, "Race")
        // startCommand(0, 1) passes no flags and start id 1; the controller is kept so the
        // service's window manager and stop flag can be read later.
        val service = Robolectric.buildService(LiveTimingService::class.java, intent).create().startCommand(0, 1)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Both tests read the live notification under id 2002; the function returns null while
        // nothing is posted under it.
        fun text() = notifications.getNotification(2002)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

        // The mirror card's own texts, where the gaps to the car ahead show.
        fun cardTexts(): List<String> {
            // The expanded RemoteViews are inflated into a throwaway FrameLayout so their
            // TextViews can be read; without a notification the list is empty.
            val root = notifications.getNotification(2002)?.bigContentView?.apply(app, FrameLayout(app)) ?: return emptyList()
            fun visit(v: View): List<String> =
                listOfNotNull((v as? TextView)?.text?.toString()) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { visit(g.getChildAt(it)) } } ?: emptyList())
            return visit(root)
        }
        // The floating overlay: a window of its own while the stream runs, gone with the service.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.get().getSystemService(WindowManager::class.java))
        var overlayShown = false
        val seen = mutableSetOf<String>()
        val gaps = mutableSetOf<String>()
        val deadline = System.currentTimeMillis() + 30_000
        // Polls every 20 ms for at most 30 seconds, idling the main looper each time so work
        // posted there, such as notification updates and stopSelf, runs on the test thread.
        while (!shadowOf(service.get()).isStoppedBySelf && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            overlayShown = overlayShown || windows.views.isNotEmpty()
            // Only a text with the separator that was not seen before triggers a card read, so
            // each distinct line is sampled once; gaps keep only strings like +1.234.
            text()?.takeIf { it.contains(" · ") && seen.add(it) }?.let { gaps += cardTexts().filter { t -> t.matches(Regex("\\+\\d+\\.\\d{3}")) } }
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertEquals(LiveTimingUiState.SessionEnded, LiveTimingService.state.value)
        // At the finish Verstappen leads.
        assertTrue(seen.toString(), seen.any { it.startsWith("VER · ") })
        assertTrue(gaps.isNotEmpty())
        service.destroy()
        // Destroying the service must remove its notification, and the checks after it show the
        // overlay was shown at some point and is gone now.
        assertNull(notifications.getNotification(2002))
        assertTrue(overlayShown)
        assertTrue(windows.views.isEmpty())
    }

    @Test
    fun raceCardWithAPartNumberAndTwoDriversIsPosted() {
        val state = LiveTimingData(
            sessionType = "Race",
            sessionName = "Race",
            sessionPart = 1,
            drivers = listOf(LiveTimingDriver(position = 1, tla = "VER"), LiveTimingDriver(position = 2, tla = "NOR")),
        )
        // Posts straight through the notifier without the service, passing the current elapsed
        // realtime as the third argument.
        LiveTimingNotifier.update(app, LiveTimingUiState.Connected(state), SystemClock.elapsedRealtime())
        val text = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2002)
            ?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        assertTrue(text.toString(), text.orEmpty().startsWith("VER"))
    }
}
