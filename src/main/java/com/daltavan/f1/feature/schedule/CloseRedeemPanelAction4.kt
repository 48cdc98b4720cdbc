/*
 * Function object for a no-argument close callback; invoking it calls closeRedeemPanel with the
 * captured redeem flag, panel visibility, error, success result and code text.
 */
package com.daltavan.f1.feature.schedule

import androidx.compose.runtime.MutableState
import com.daltavan.f1.billing.CdkRedeemResult

private class CloseRedeemPanelAction4(
    private val isRedeeming: MutableState<Boolean>,
    private val showRedeemPanel: MutableState<Boolean>,
    private val redeemError: MutableState<String?>,
    private val redeemSuccess: MutableState<CdkRedeemResult?>,
    private val redeemCode: MutableState<String>,
) : () -> Unit {
    /**
     * Every invocation reuses the holders given at construction, so changes made elsewhere to them
     * are visible here.
     */
    override fun invoke() = closeRedeemPanel(
        isRedeeming = isRedeeming,
        showRedeemPanel = showRedeemPanel,
        redeemError = redeemError,
        redeemSuccess = redeemSuccess,
        redeemCode = redeemCode,
    )
}
