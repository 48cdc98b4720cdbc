/*
 * Runs account flows on the real GridOneApplication against the test server. A helper feeds
 * WXEntryActivity an auth response intent, then polls the main looper until the login service
 * reports a signed-in user; the first two tests rely on it. The tests check logout, that a
 * purchase attempt is reported unpaid with membership still off, and that picking a language saves
 * the override and starts an activity in that locale. The main looper is drained after each test.
 */
package com.daltavan.f1.feature.more

import android.content.Intent
import android.os.Looper
import com.daltavan.f1.GridOneApplication
import com.daltavan.f1.R
import com.daltavan.f1.billing.ChinaCdkRedeemService
import com.daltavan.f1.data.ServerTestSupport
import com.daltavan.f1.data.auth.TokenCoordinators
import com.daltavan.f1.util.GridOnePreferences
import com.daltavan.f1.util.LocaleHelper
import com.daltavan.f1.wxapi.WXEntryActivity
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val app = RuntimeEnvironment.getApplication() as GridOneApplication

    init { ServerTestSupport.start() }

    @After
    fun drainMainLooper() = ShadowLooper.idleMainLooper()

    /** The WeChat app's auth response, with the extras and checksum the SDK's handleIntent checks. */
    private fun signInThroughWechatEntry() {
        val sdkVersion = 638067200
        // The checksum is the lowercase hex of an MD5 digest over a fixed slice of a
        // version-and-package string, sent as the bytes of that hex text.
        val checksum = MessageDigest.getInstance("MD5")
            .digest("${sdkVersion}com.tencent.mmmMcShCsTr".substring(1, 9).toByteArray())
            .joinToString("") { "%02x".format(it) }.toByteArray()
        val response = Intent(app, WXEntryActivity::class.java)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_sdkVersion", sdkVersion)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", checksum)
            .putExtra("_wxapi_command_type", 1)
            .putExtra("_wxapi_baseresp_errcode", 0)
            .putExtra("_wxapi_sendauth_resp_token", "wechat-code")
        // The entry activity must finish itself once it has handled the response; sign-in then
        // completes asynchronously, hence the loop below.
        assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java, response).setup().get().isFinishing)
        val end = System.currentTimeMillis() + 20_000
        // Waits up to 20 seconds; if sign-in never completes, the loop simply ends and the
        // callers' assertions fail.
        while (!app.loginService.loginState.value.isLoggedIn && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun wechatResponseSignsInOnTheServerAndLogoutEndsIt() {
        signInThroughWechatEntry()
        assertTrue(app.loginService.loginState.value.isLoggedIn)
        assertNotNull(TokenCoordinators.default.snapshot())
        // Signing in alone must not grant member access.
        assertFalse(GridOnePreferences.hasActiveMemberAccess(app))
        // The state read back from storage, as after a restart, keeps the signed-in user.
        app.loginService.refreshSessionState()
        assertEquals(TokenCoordinators.default.snapshot()!!.userId, app.loginService.loginState.value.userId)

        app.loginService.logout()
        // The main looper is idled first so any work logout posted there has run before the state
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(app.loginService.loginState.value.isLoggedIn)
    }

    @Test
    fun purchaseAttemptIsToldItIsNotPaid() {
        signInThroughWechatEntry()
        val host = AccountScreenHost {
            MembershipScreen(app.billingService, ChinaCdkRedeemService(app), app.loginService, {}, {})
        }
        // Waits until the Annual plan shows, so the clicks below act on a loaded screen.
        host.waitFor("Annual")
        host.click("Subscribe")
        host.click("WeChat Pay")
        host.waitFor("Payment not completed. Your membership is not active.")
        assertFalse(GridOnePreferences.hasActiveMemberAccess(app))
    }

    @Test
    fun chosenLanguageRestartsTheAppInThatLanguage() {
        val host = AccountScreenHost { MoreSettingsScreen(onBack = {}) }
        host.click(app.getString(R.string.settings_language))
        // LocaleHelper.restartApp ends the process; here the test stands in for the phone and keeps running.
        @Suppress("DEPRECATION")
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) = Unit
            override fun checkExit(status: Int) = throw SecurityException("process ended")
        })
        try {
            // runCatching swallows the SecurityException raised when the app tries to exit after
            // the language is chosen.
            runCatching { host.click("日本語") }
        } finally {
            // Runs in finally, so the manager is removed even if the click throws and later code
            // can exit normally again.
            @Suppress("DEPRECATION") System.setSecurityManager(null)
        }
        // The override must already be saved, since the restart was cut short at the exit and only
        // stored state is left to check.
        assertEquals("ja", GridOnePreferences.languageOverride(app))
        assertNotNull(shadowOf(app).nextStartedActivity)
        // The restarted activity's base context, as MainActivity.attachBaseContext makes it.
        assertEquals("マイページ", LocaleHelper.applyLocale(app).getString(R.string.personal_center_title))
    }
}
