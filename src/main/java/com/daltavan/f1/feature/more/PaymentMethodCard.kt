/*
 * Draws the card where a buyer picks WeChat Pay or Alipay, and starts a purchase of the chosen
 * plan with that method. The card only reports which row was tapped. The caller passes that tap to
 * launchPurchaseWithMethod along with the offered products and the plan held in selectedPlan. That
 * function maps the plan to its product, finds the hosting Activity and hands both, with the
 * method, to BillingService.
 */
package com.daltavan.f1.feature.more

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import com.daltavan.f1.billing.BillingService
import com.daltavan.f1.billing.PayMethod
import com.daltavan.f1.billing.ProductInfo
import com.daltavan.f1.util.LocaleHelper

/** Payment method choice: WeChat Pay or Alipay. */
@Composable
internal fun PaymentMethodCard(
    onWechatClick: () -> Unit,
    onAlipayClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The clip comes before the background so the dark fill takes the 24 dp rounded corners, and
    // the vertical padding sits inside that fill.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Color(0xFF1C1C1C))
            .padding(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            stringResource(R.string.membership_payment_method_title),
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        // Each row owns its own tap, and these two callbacks are the card's only way of reporting
        // a choice.
        PaymentMethodRow(R.drawable.pay_wechat, stringResource(R.string.membership_pay_wechat), onWechatClick)
        PaymentMethodRow(R.drawable.pay_alipay, stringResource(R.string.membership_pay_alipay), onAlipayClick)
    }
}

@Composable
private fun PaymentMethodRow(iconRes: Int, title: String, onClick: () -> Unit) {
    // clickable is applied before padding, so the whole 56 dp high, full-width row, including its
    // 20 dp side insets, is the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(painterResource(iconRes), contentDescription = null, modifier = Modifier.size(28.dp))
        Spacer(Modifier.width(12.dp))
        Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Starts the purchase of the selected plan with [payMethod]. Nothing happens when that plan is
 * not offered or no Activity hosts [context].
 */
internal fun launchPurchaseWithMethod(
    lifetime: ProductInfo?,
    monthly: ProductInfo?,
    annual: ProductInfo?,
    context: Context,
    billingService: BillingService?,
    selectedPlan: MutableState<VIPPlanKind>,
    purchaseInitiatedInSession: MutableState<Boolean>,
    payMethod: PayMethod,
) {
    // The when over the enum is exhaustive, so each plan maps to exactly one product. A null
    // product means that plan is not offered, and the Elvis return stops here: YEARLY selected
    // with annual = null does nothing.
    val product = when (selectedPlan.value) {
        VIPPlanKind.LIFETIME -> lifetime
        VIPPlanKind.MONTHLY -> monthly
        VIPPlanKind.YEARLY -> annual
    } ?: return
    val activity = LocaleHelper.findActivity(context) ?: return
    // Set once both guards pass and before the launch call, so it becomes true whether or not
    // billingService is present.
    purchaseInitiatedInSession.value = true
    billingService?.launchPurchase(activity, product, payMethod)
}
