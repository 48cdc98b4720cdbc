package com.daltavan.f1.feature.schedule

import android.app.Application
import com.daltavan.f1.R
import com.daltavan.f1.billing.CdkErrorKind
import com.daltavan.f1.billing.CdkPreviewOutcome
import com.daltavan.f1.billing.CdkRedeemOutcome
import com.daltavan.f1.billing.CdkRedeemService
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
@Config(application = Application::class, qualifiers = "zh")
class SharePromotionScreenTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    /** Refuses every code, as the billing stand-in does. */
    private class RefusingRedeemService : CdkRedeemService {
        val codes = mutableListOf<String>()
        override suspend fun preview(code: String): CdkPreviewOutcome = error("not used")
        override suspend fun redeem(code: String): CdkRedeemOutcome {
            codes += code
            return CdkRedeemOutcome.Failed(CdkErrorKind.INVALID)
        }
    }

    private fun open(loggedIn: Boolean, service: CdkRedeemService, onLogin: () -> Unit = {}) = ComposeTestHost {
        F1SharePromotionScreen(
            screenshotCaptureCoordinator = ScreenshotCaptureCoordinator(context),
            cdkRedeemService = service,
            loginService = FakeLoginService(loggedIn),
            billingService = FakeBillingService(),
            onBack = {},
            onOpenLogin = onLogin,
        )
    }

    @Test
    fun sharePageShowsRulesAndSavesTheRewardQr() {
        val host = open(loggedIn = false, service = RefusingRedeemService())
        assertTrue(host.has(context.getString(R.string.share_home_title)))
        assertTrue(host.has(context.getString(R.string.share_promotion_qr_description)))
        host.click(context.getString(R.string.share_home_submit_wechat))
        host.idle(500)
        assertEquals(context.getString(R.string.share_promotion_save_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun redeemAsksForLoginFirstThenShowsTheRefusal() {
        var loginOpened = false
        val signedOut = open(loggedIn = false, service = RefusingRedeemService()) { loginOpened = true }
        signedOut.click(context.getString(R.string.share_home_redeem))
        assertTrue(loginOpened)
        assertFalse(signedOut.texts().contains(context.getString(R.string.cdk_redeem_title)))

        val service = RefusingRedeemService()
        val host = open(loggedIn = true, service = service)
        host.click(context.getString(R.string.share_home_redeem))
        assertTrue(host.texts().contains(context.getString(R.string.cdk_redeem_title)))
        host.type(" GRID-1234 ")
        host.click(context.getString(R.string.share_home_redeem), last = true)
        host.idle(500)
        assertEquals(listOf("GRID-1234"), service.codes)
        assertTrue(host.has(context.getString(R.string.cdk_redeem_invalid)))
    }
}
