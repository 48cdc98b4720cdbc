/*
 * A callable that closes the redeem panel by passing its five captured MutableState holders,
 * unchanged, to closeRedeemPanel whenever a no-argument callback fires.
 */
package com.daltavan.f1.feature.schedule

import androidx.compose.runtime.MutableState
import com.daltavan.f1.billing.CdkRedeemResult

private class CloseRedeemPanelAction3(
    private val isRedeeming: MutableState<Boolean>,
    private val showRedeemPanel: MutableState<Boolean>,
    private val redeemError: MutableState<String?>,
    private val redeemSuccess: MutableState<CdkRedeemResult?>,
    private val redeemCode: MutableState<String>,
) : () -> Unit {
    /**
     * Named arguments pair each field with the matching closeRedeemPanel parameter, so the field
     * order does not matter.
     */
    override fun invoke() = closeRedeemPanel(
        isRedeeming = isRedeeming,
        showRedeemPanel = showRedeemPanel,
        redeemError = redeemError,
        redeemSuccess = redeemSuccess,
        redeemCode = redeemCode,
    )
}
