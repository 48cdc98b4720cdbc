/*
 * Tests the router on its own, with no UI, by reading its requests value after each publish or
 * consume call.
 */
package com.daltavan.f1

import android.app.Application
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WidgetDeepLinkRouterTest {
    @Test
    fun onlyGridoneLinksBecomeRequestsAndConsumingAnOlderOneKeepsTheNewer() {
        WidgetDeepLinkRouter.publish(Uri.parse("https://example.com/news/12"))
        WidgetDeepLinkRouter.publish(Uri.parse("gridone://unknown/12"))
        // Both links are ignored: the first uses a web scheme and the second uses an unknown kind,
        // so requests stays null.
        assertNull(WidgetDeepLinkRouter.requests.value)

        WidgetDeepLinkRouter.publish(Uri.parse("gridone://news/12"))
        val news = WidgetDeepLinkRouter.requests.value!!
        assertEquals(WidgetDeepLinkRequest(WidgetDeepLinkKind.News, "12"), news)

        WidgetDeepLinkRouter.publish(Uri.parse("gridone://driver/max%20verstappen"))
        // The driver link replaced the news request, so consuming the older news request leaves
        // the driver request in place.
        WidgetDeepLinkRouter.consume(news)
        val driver = WidgetDeepLinkRouter.requests.value
        // The percent-encoded %20 in the link comes back as a plain space.
        assertEquals(WidgetDeepLinkRequest(WidgetDeepLinkKind.Driver, "max verstappen"), driver)
        WidgetDeepLinkRouter.consume(driver!!)
        assertNull(WidgetDeepLinkRouter.requests.value)
    }
}
