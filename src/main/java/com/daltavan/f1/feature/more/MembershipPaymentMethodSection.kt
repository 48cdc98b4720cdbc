/*
 * Renders the membership payment-method card and turns a WeChat or Alipay tap into a purchase.
 * Both handlers follow one path. They clear the shared sheet-visibility flag, then pass the three
 * product infos, context, billing service, plan and session states, and the chosen PayMethod to
 * launchPurchaseWithMethod. The MutableState fields are shared with the caller, so writes made
 * here reach its composition.
 */
package com.daltavan.f1.feature.more

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.daltavan.f1.billing.BillingService
import com.daltavan.f1.billing.PayMethod
import com.daltavan.f1.billing.ProductInfo

internal class MembershipPaymentMethodSection(
    private val lifetime: ProductInfo?,
    private val monthly: ProductInfo?,
    private val annual: ProductInfo?,
    private val context: Context,
    private val billingService: BillingService?,
    private val showPaymentMethodSheet: MutableState<Boolean>,
    private val selectedPlan: MutableState<VIPPlanKind>,
    private val purchaseInitiatedInSession: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scopeVisible: AnimatedVisibilityScope) {
        // Consumes taps on the card area without a ripple
        val blockSheetDismiss = remember { MutableInteractionSource() }
        // Bottom padding is the navigation bar inset plus 16 dp, so a 24 dp bar places the card 40
        // dp up. The empty clickable swallows taps on the card so they never reach an enclosing
        // click handler.
        val modifier = Modifier
            .padding(horizontal = 12.dp)
            .padding(bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + 16.dp)
            .clickable(interactionSource = blockSheetDismiss, indication = null) { }
        PaymentMethodCard(
            onWechatClick = remember(lifetime, monthly, annual, context, billingService) {
                {
                    showPaymentMethodSheet.value = false
                    launchPurchaseWithMethod(lifetime, monthly, annual, context, billingService, selectedPlan, purchaseInitiatedInSession, PayMethod.WECHAT)
                }
            },
            onAlipayClick = remember(lifetime, monthly, annual, context, billingService) {
                {
                    showPaymentMethodSheet.value = false
                    launchPurchaseWithMethod(lifetime, monthly, annual, context, billingService, selectedPlan, purchaseInitiatedInSession, PayMethod.ALIPAY)
                }
            },
            modifier = modifier,
        )
    }
}
