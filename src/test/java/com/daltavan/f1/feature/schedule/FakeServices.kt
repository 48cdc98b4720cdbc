/*
 * Fixed-state LoginService and BillingService for screen tests. Login state is set once from the
 * constructor flag and membership is always false. The action methods do nothing except count
 * profile fetches and member refreshes for tests to read.
 */
package com.daltavan.f1.feature.schedule

import android.app.Activity
import com.daltavan.f1.auth.LoginService
import com.daltavan.f1.auth.LoginState
import com.daltavan.f1.billing.BillingService
import com.daltavan.f1.billing.MemberState
import com.daltavan.f1.billing.ProductInfo
import com.daltavan.f1.billing.SubscriptionState
import kotlinx.coroutines.flow.MutableStateFlow

/** Test login service: signed in or out as the test says. */
class FakeLoginService(loggedIn: Boolean) : LoginService {
    /**
     * Signed in gives user id "u1", and signed out gives no id. The flow is mutable, so a test can
     * change the state after building.
     */
    override val loginState = MutableStateFlow(LoginState(loggedIn, if (loggedIn) "u1" else null, null, null))
    var profileFetches = 0
    override fun loginWithWechat(activity: Activity) = Unit
    override fun loginWithGoogle(activity: Activity) = Unit
    override fun logout() = Unit
    /**
     * Counts the call and always reports success, whatever force is.
     */
    override suspend fun fetchProfile(force: Boolean): Boolean { profileFetches++; return true }
    override fun refreshSessionState() = Unit
}

/** Test billing service: never a member (as the billing stand-in answers). */
class FakeBillingService : BillingService {
    override val products = MutableStateFlow<List<ProductInfo>>(emptyList())
    /**
     * Starts at the first declared SubscriptionState constant.
     */
    override val subscriptionState = MutableStateFlow(SubscriptionState.values().first())
    override val memberState = MutableStateFlow(MemberState(false, null, false, null))
    var memberRefreshes = 0
    override fun startConnection() = Unit
    override fun endConnection() = Unit
    override fun launchPurchase(activity: Activity, product: ProductInfo, payMethod: com.daltavan.f1.billing.PayMethod) = Unit
    override fun queryActivePurchases() = Unit
    override fun refreshMemberState() { memberRefreshes++ }
    override fun restorePurchases() = Unit
}
