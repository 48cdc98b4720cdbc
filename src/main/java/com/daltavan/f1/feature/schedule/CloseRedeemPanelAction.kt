/*
 * Wraps the five redeem-panel state holders in a no-argument function object, so a plain () ->
 * Unit callback can close the panel through closeRedeemPanel.
 */
package com.daltavan.f1.feature.schedule

import androidx.compose.runtime.MutableState
import com.daltavan.f1.billing.CdkRedeemResult

private class CloseRedeemPanelAction(
    private val isRedeeming: MutableState<Boolean>,
    private val showRedeemPanel: MutableState<Boolean>,
    private val redeemError: MutableState<String?>,
    private val redeemSuccess: MutableState<CdkRedeemResult?>,
    private val redeemCode: MutableState<String>,
) : () -> Unit {
    /**
     * The holders themselves are passed rather than their values, so closeRedeemPanel works on the
     * live panel state.
     */
    override fun invoke() = closeRedeemPanel(
        isRedeeming = isRedeeming,
        showRedeemPanel = showRedeemPanel,
        redeemError = redeemError,
        redeemSuccess = redeemSuccess,
        redeemCode = redeemCode,
    )
}
