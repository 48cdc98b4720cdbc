package com.daltavan.f1.feature.more

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import com.daltavan.f1.billing.ChinaCdkRedeemService
import com.daltavan.f1.data.ServerTestSupport
import com.daltavan.f1.data.auth.TokenCoordinators
import com.daltavan.f1.data.remote.HttpClientProvider
import com.daltavan.f1.feature.schedule.FakeBillingService
import com.daltavan.f1.feature.schedule.FakeLoginService
import com.daltavan.f1.util.GridOnePreferences
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PersonalCenterScreenTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun host(loggedIn: Boolean, opened: MutableList<String> = mutableListOf()) = AccountScreenHost {
        PersonalCenterScreen(
            onBack = { opened += "back" },
            onAbout = { opened += "about" },
            onWidgetSettings = { opened += "widget_settings" },
            onSettings = { opened += "more_settings" },
            onHelpSupport = { opened += "help_support" },
            loginService = FakeLoginService(loggedIn),
            billingService = FakeBillingService(),
            cdkRedeemService = ChinaCdkRedeemService(app),
            onLogin = { opened += "login" },
            onMembership = { opened += "membership" },
            onMembershipInfo = { opened += "membership_info" },
            onCommunity = { opened += "community" },
        )
    }

    /** A session from the sign-in stand-in, as WeChat sign-in leaves it. */
    private fun signInOnServer() = runBlocking {
        ServerTestSupport.start()
        val request = Request.Builder()
            .url("https://api.backend.example/api/v1/auth/wechat")
            .post("""{"code":"personal-centre"}""".toRequestBody("application/json".toMediaType()))
            .build()
        val data = HttpClientProvider.client.newCall(request).execute().use { JSONObject(it.body!!.string()).getJSONObject("data") }
        TokenCoordinators.initialize(app)
        TokenCoordinators.default.setSession(
            data.getString("access_token"), data.getString("refresh_token"), data.getString("user_id"), data.getLong("expires_in"),
        )
    }

    @Test
    fun showsStatusAndOpensEachEntry() {
        val opened = mutableListOf<String>()
        val host = host(loggedIn = true, opened)
        assertTrue(host.has("Not a member"))
        listOf("Get Go+", "Widget Settings", "More Settings", "Help & Support", "Community", "About").forEach { host.click(it) }
        assertEquals(listOf("membership", "widget_settings", "more_settings", "help_support", "community", "about"), opened)
    }

    @Test
    fun redeemAsksGuestsToLogInAndShowsTheStandInsRefusal() {
        val opened = mutableListOf<String>()
        val guest = host(loggedIn = false, opened)
        guest.click("Redeem Code")
        assertTrue(guest.has("Log in to redeem a code"))
        guest.click("Log in")
        assertEquals(listOf("login"), opened)

        signInOnServer()
        val host = host(loggedIn = true)
        host.click("Redeem Code")
        host.type("GO-PLUS-2025")
        host.click("Redeem Code")
        host.waitFor("This code is invalid")
        assertFalse(GridOnePreferences.hasActiveMemberAccess(app))
    }

    @Test
    fun cameraPhotoBecomesTheLocalAvatar() {
        val host = host(loggedIn = false)
        assertNull(AvatarLocalStore.load(app))
        host.click("Change avatar")
        host.click("Camera")
        val shadow = shadowOf(host.activity)
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        host.waitFor("Change avatar")
        val end = System.currentTimeMillis() + 10_000
        while (AvatarLocalStore.load(app) == null && System.currentTimeMillis() < end) { Thread.sleep(20); host.idle() }
        assertNotNull(AvatarLocalStore.load(app))
    }
}
