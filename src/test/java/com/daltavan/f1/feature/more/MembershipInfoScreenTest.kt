/*
 * Checks, on a Robolectric-hosted MembershipInfoScreen with fake billing and a logged-out login
 * service, that a guest sees no subscription management and that the redeem flow sends them to
 * login instead of redeeming.
 */
package com.daltavan.f1.feature.more

import android.app.Application
import com.daltavan.f1.billing.ChinaCdkRedeemService
import com.daltavan.f1.feature.schedule.FakeBillingService
import com.daltavan.f1.feature.schedule.FakeLoginService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MembershipInfoScreenTest {

    /**
     * Runs whatever is still queued on the main looper after each test, so pending work is not
     * dropped before the next one.
     */
    @After
    fun drainMainLooper() = ShadowLooper.idleMainLooper()

    /** The screen the membership_info route shows: its redeem button opens the panel, which sends a guest to login. */
    @Test
    fun redeemAsksGuestsToLogIn() {
        // Records which navigation callbacks fire, in order, so the assertion can demand exactly
        // one login and no back.
        val opened = mutableListOf<String>()
        val host = AccountScreenHost {
            MembershipInfoScreen(
                billingService = FakeBillingService(), cdkRedeemService = ChinaCdkRedeemService(RuntimeEnvironment.getApplication()),
                loginService = FakeLoginService(false), onBack = { opened += "back" }, onOpenLogin = { opened += "login" },
            )
        }
        // FakeBillingService reports no membership, so the manage entry must be absent.
        assertFalse(host.has("Manage Subscription"))
        host.click("Redeem a code")
        host.click("Log in")
        assertEquals(listOf("login"), opened)
    }
}
