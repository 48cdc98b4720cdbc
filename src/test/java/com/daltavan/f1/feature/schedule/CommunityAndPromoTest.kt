/*
 * Hosts F1CommunityScreen and SchedulePromoCarousel in ComposeTestHost and checks texts taken from
 * string resources. The community page must show its title, save its QR codes and call onBack from
 * its back control. The carousel must show the community slide but not the share slide at first.
 */
package com.daltavan.f1.feature.schedule

import android.app.Application
import com.daltavan.f1.R
import com.daltavan.f1.screenshot.ScreenshotCaptureCoordinator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
        // saveCommunityQrCodes is called directly with the context, not through the screen.
        assertTrue(saveCommunityQrCodes(context))
        host.click(context.getString(R.string.community_back))
        assertTrue(back)
    }

    @Test
    fun promoCarouselShowsTheCommunityPageFirst() {
        // has searches the whole semantics tree, so a missing share title means that slide is not
        // composed at all, not merely off-screen.
        val host = ComposeTestHost { SchedulePromoCarousel() }
        val community = context.getString(R.string.schedule_promo_community_title)
        val share = context.getString(R.string.schedule_promo_share_title)
        assertTrue(host.has(community))
        assertFalse(host.has(share))
    }
}
