package com.daltavan.f1.feature.schedule

import android.app.Application
import com.daltavan.f1.R
import com.daltavan.f1.screenshot.ScreenshotCaptureCoordinator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CommunityAndPromoTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun communityPageSavesItsQrCodes() {
        var back = false
        val host = ComposeTestHost {
            F1CommunityScreen(screenshotCaptureCoordinator = ScreenshotCaptureCoordinator(context), onBack = { back = true })
        }
        assertTrue(host.has(context.getString(R.string.community_title)))
        host.click(context.getString(R.string.community_action))
        host.idle(500)
        assertEquals(context.getString(R.string.community_save_success), ShadowToast.getTextOfLatestToast())
        host.click(context.getString(R.string.community_back))
        assertTrue(back)
    }

    @Test
    fun promoCarouselAdvancesToTheSharePage() {
        val host = ComposeTestHost { SchedulePromoCarousel() }
        val community = context.getString(R.string.schedule_promo_community_title)
        val share = context.getString(R.string.schedule_promo_share_title)
        assertTrue(host.has(community))
        // delay() runs on the real-time default executor; the page scroll then runs on frames.
        Thread.sleep(4_300)
        repeat(10) { host.idle(100) }
        assertTrue(host.texts().toString(), host.has(share))
    }
}
