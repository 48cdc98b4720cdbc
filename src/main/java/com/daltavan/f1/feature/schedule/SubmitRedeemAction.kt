/*
 * Bundles what a CDK code redemption needs, including context, login state, coroutine scope, the
 * login, billing and redeem services, and the panel's state holders, into a no-argument function
 * object, so a button callback can start a redemption through redeemCdkCode.
 */
package com.daltavan.f1.feature.schedule

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.daltavan.f1.auth.LoginService
import com.daltavan.f1.auth.LoginState
import com.daltavan.f1.billing.BillingService
import com.daltavan.f1.billing.CdkRedeemResult
import com.daltavan.f1.billing.CdkRedeemService
import kotlinx.coroutines.CoroutineScope

private class SubmitRedeemAction(
    private val context: Context,
    private val loginState: State<LoginState>,
    private val scope: CoroutineScope,
    private val redeemCode: MutableState<String>,
    private val redeemError: MutableState<String?>,
    private val loginService: LoginService,
    private val billingService: BillingService,
    private val isRedeeming: MutableState<Boolean>,
    private val cdkRedeemService: CdkRedeemService,
    private val redeemSuccess: MutableState<CdkRedeemResult?>,
) : () -> Unit {
    /**
     * Each call forwards the holders captured at construction, so redeemCdkCode sees the current
     * code text and flags rather than copies from when this object was built.
     */
    override fun invoke() = redeemCdkCode(
        context = context,
        loginState = loginState,
        scope = scope,
        redeemCode = redeemCode,
        redeemError = redeemError,
        loginService = loginService,
        billingService = billingService,
        isRedeeming = isRedeeming,
        cdkRedeemService = cdkRedeemService,
        redeemSuccess = redeemSuccess,
    )
}
