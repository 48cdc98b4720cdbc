/*
 * Robolectric tests, run in the zh locale, for the share promotion screen and two of its top-level
 * helpers. Each test builds the screen through open, which wires a real screenshot coordinator,
 * fake login and billing services and the given redeem service. The first test checks the page
 * text, then calls saveShareRewardQrToast directly and expects it to clear its saving flag and
 * toast success. The second checks that a signed-out tap on redeem only opens login. It then calls
 * redeemCdkCode directly with a service that records codes and always answers INVALID, and checks
 * the code passed on, the error text and the cleared redeeming flag.
 */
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
        // Records each code that reaches redeem, in call order, so a test can check what the
        // helper passed on after its own processing.
        val codes = mutableListOf<String>()
        // preview is not expected in these tests; a call throws IllegalStateException and fails
        // the test.
        override suspend fun preview(code: String): CdkPreviewOutcome = error("not used")
        override suspend fun redeem(code: String): CdkRedeemOutcome {
            codes += code
            return CdkRedeemOutcome.Failed(CdkErrorKind.INVALID)
        }
    }

    /**
     * Builds the screen in a ComposeTestHost; loggedIn goes to FakeLoginService and onLogin
     * becomes the screen's onOpenLogin callback.
     */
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
        assertTrue(host.has(context.getString(R.string.share_promotion_year_reward)))
        assertTrue(host.has(context.getString(R.string.share_promotion_qr_description)))
        val saving = androidx.compose.runtime.mutableStateOf(true)
        // Called directly rather than through a tap; runBlocking waits for the suspend function,
        // so the assertions below see its final state.
        kotlinx.coroutines.runBlocking { saveShareRewardQrToast(ScreenshotCaptureCoordinator(context), context, saving) }
        assertFalse(saving.value)
        assertEquals(context.getString(R.string.share_promotion_save_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun redeemAsksForLoginFirstThenShowsTheRefusal() {
        var loginOpened = false
        val signedOut = open(loggedIn = false, service = RefusingRedeemService()) { loginOpened = true }
        // Signed out, the redeem tap is expected to open login, and the redeem sheet title must
        // stay absent.
        signedOut.click(context.getString(R.string.share_home_redeem))
        assertTrue(loginOpened)
        assertFalse(signedOut.texts().contains(context.getString(R.string.cdk_redeem_title)))

        // Signed in, the refusal of the billing stand-in shows as the sheet's error.
        val service = RefusingRedeemService()
        val error = androidx.compose.runtime.mutableStateOf<String?>(null)
        val redeeming = androidx.compose.runtime.mutableStateOf(false)
        kotlinx.coroutines.runBlocking {
            // The code goes in padded as " GRID-1234 " and the assertion below expects "GRID-1234"
            // at the service, so the helper must trim before redeeming.
            redeemCdkCode(
                context, kotlinx.coroutines.flow.MutableStateFlow(FakeLoginService(true).loginState.value).let { flow -> androidx.compose.runtime.mutableStateOf(flow.value) },
                this, androidx.compose.runtime.mutableStateOf(" GRID-1234 "), error, FakeLoginService(true), FakeBillingService(),
                redeeming, service, androidx.compose.runtime.mutableStateOf(null),
            )
        }
        assertEquals(listOf("GRID-1234"), service.codes)
        assertEquals(context.getString(R.string.cdk_redeem_invalid), error.value)
        // After a failed redeem the redeeming flag must be false again, or the sheet would stay
        // busy.
        assertFalse(redeeming.value)
    }
}
