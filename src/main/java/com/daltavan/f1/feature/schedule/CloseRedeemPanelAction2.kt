/*
 * Lets a () -> Unit slot close the redeem panel: the captured isRedeeming, visibility, error,
 * success and code states are forwarded to closeRedeemPanel.
 */
package com.daltavan.f1.feature.schedule

import androidx.compose.runtime.MutableState
import com.daltavan.f1.billing.CdkRedeemResult

private class CloseRedeemPanelAction2(
    private val isRedeeming: MutableState<Boolean>,
    private val showRedeemPanel: MutableState<Boolean>,
    private val redeemError: MutableState<String?>,
    private val redeemSuccess: MutableState<CdkRedeemResult?>,
    private val redeemCode: MutableState<String>,
) : () -> Unit {
    /**
     * Nothing is read or written here; each call hands closeRedeemPanel the same captured holders.
     */
    override fun invoke() = closeRedeemPanel(
        isRedeeming = isRedeeming,
        showRedeemPanel = showRedeemPanel,
        redeemError = redeemError,
        redeemSuccess = redeemSuccess,
        redeemCode = redeemCode,
    )
}
