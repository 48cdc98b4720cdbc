package com.daltavan.f1.feature.more

import android.app.Application
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.mutableStateOf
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
class MembershipInfoScreenContentTest {

    @After
    fun drainMainLooper() = ShadowLooper.idleMainLooper()

    /** China channel: Redeem sends a logged-out user to login, and opens the dialog for a logged-in one. */
    @Test
    fun redeemNeedsLoginOnChinaChannel() {
        for (loggedIn in listOf(false, true)) {
            val dialog = mutableStateOf(false)
            val opened = mutableListOf<String>()
            val content = MembershipInfoScreenContent(
                showsPlayMembershipManagement = false, onBack = { opened += "back" }, showRedeemDialog = dialog,
                validityLabel = null, isLifetimeMember = false, heroPrefix = "Go+", planTitle = "Monthly",
                loginService = FakeLoginService(loggedIn), onLoginClick = { opened += "login" },
                context = RuntimeEnvironment.getApplication(), localizedRedeemCode = "", isChinaChannel = true,
            )
            val host = AccountScreenHost { BoxWithConstraints { content.invoke(this) } }
            assertFalse(host.has("Manage subscription"))
            host.click("Redeem")
            host.click("Back")
            assertEquals(if (loggedIn) listOf("back") else listOf("login", "back"), opened)
            assertEquals(loggedIn, dialog.value)
        }
    }
}
