/*
 * Hosts the widget gallery screen in Compose with fake billing and login services. It records
 * which of the screen's callbacks fire, and in what order, while switching between the member and
 * free segments and tapping the Go+ badge.
 */
package com.daltavan.f1.feature.widgets

import android.app.Application
import com.daltavan.f1.R
import com.daltavan.f1.billing.SubscriptionState
import com.daltavan.f1.feature.schedule.ComposeTestHost
import com.daltavan.f1.feature.schedule.FakeBillingService
import com.daltavan.f1.feature.schedule.FakeLoginService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The tall screen qualifier and native graphics mode set the rendering environment for the Compose
 * host.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h2400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetGalleryScreenTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun segmentSwitchPicksTheCarouselsAndTheGoPlusBadgeAsksASignedOutUserToLogIn() {
        // The subscription state is set to INACTIVE before the screen is composed, so the gallery
        // sees a non-subscriber.
        val billing = FakeBillingService().apply { subscriptionState.value = SubscriptionState.INACTIVE }
        // Each callback that fires appends here, so the final list records both what fired and in
        // what order.
        val calls = mutableListOf<Any>()
        val host = ComposeTestHost {
            // Only the sixth callback, which records "login", and the tenth, which records its
            // argument, are captured; the rest do nothing.
            WidgetGalleryScreen({}, {}, {}, {}, {}, { calls += "login" }, {}, {}, {}, { calls += it }, billing, FakeLoginService(false))
        }
        val battle = context.getString(R.string.widget_gallery_battle_title)
        val news = context.getString(R.string.widget_gallery_news_title)
        // The battle carousel is shown at first and the news carousel is not.
        assertTrue(host.has(battle) && !host.has(news))
        host.click("$battle 1")
        host.click("Join Go+")
        // Switching to the free segment swaps the battle carousel for the news one.
        host.click(context.getString(R.string.widgets_free))
        assertTrue(!host.has(battle) && host.has(news))
        // Tapping the first battle preview passed its drawable id to the tenth callback. Then,
        // with INACTIVE billing and `FakeLoginService(false)`, tapping Join Go+ called the login
        // callback.
        assertEquals(listOf<Any>(R.drawable.widget_preview_team_battle_vip_1, "login"), calls)
    }
}
