/*
 * A membership purchase page. It collects the billing service's product list, plan-load error,
 * purchase state and member state. It picks out one yearly, one monthly and one lifetime product
 * and shows them as selectable cards in that order. The buy button sends signed-out users to
 * login; otherwise it opens a payment method sheet or starts a WeChat purchase directly, depending
 * on DistributionFeatures. A remembered session flag, passed to the purchase path, lets the page
 * report the outcome once the state leaves PURCHASING. A separate panel host handles code
 * redemption and refreshes member state when a redeem succeeds.
 */
package com.daltavan.f1.feature.more

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import com.daltavan.f1.auth.LoginService
import com.daltavan.f1.billing.BillingService
import com.daltavan.f1.billing.CdkRedeemService
import com.daltavan.f1.billing.PayMethod
import com.daltavan.f1.billing.ProductInfo
import com.daltavan.f1.billing.ProductType
import com.daltavan.f1.billing.SubscriptionState
import com.daltavan.f1.config.DistributionFeatures
import com.daltavan.f1.ui.theme.GridOneTypography

/**
 * Plans from the billing service, payment method choice and the purchase. Buying needs a signed-in
 * user; after an attempt the page says whether membership came through.
 */
@Composable
fun MembershipScreen(
    billingService: BillingService,
    cdkRedeemService: CdkRedeemService,
    loginService: LoginService?,
    onBack: () -> Unit,
    onOpenLogin: () -> Unit,
) {
    val context = LocalContext.current
    val products by billingService.products.collectAsState()
    val planLoadError by billingService.planLoadError.collectAsState()
    val subscriptionState by billingService.subscriptionState.collectAsState()
    val memberState by billingService.memberState.collectAsState()
    // A null loginService, or a login state that is not logged in, both count as signed out.
    val isLoggedIn = loginService?.loginState?.collectAsState()?.value?.isLoggedIn == true

    // Only the first match of each kind is used. A second INAPP product, or a SUBS product with
    // any other base plan, is ignored. Monthly and annual are told apart by basePlanId alone.
    val lifetime = products.firstOrNull { it.type == ProductType.INAPP }
    val monthly = products.firstOrNull { it.type == ProductType.SUBS && it.basePlanId == BillingService.BASE_PLAN_MONTHLY }
    val annual = products.firstOrNull { it.type == ProductType.SUBS && it.basePlanId == BillingService.BASE_PLAN_YEARLY }
    // The card order is fixed as yearly, monthly, lifetime. A missing product just drops its card:
    // with no monthly product, the list is yearly then lifetime.
    val plans = listOfNotNull(
        annual?.let { VIPPlanKind.YEARLY to it },
        monthly?.let { VIPPlanKind.MONTHLY to it },
        lifetime?.let { VIPPlanKind.LIFETIME to it },
    )
    // Defaults to YEARLY, which stays selected while the plan list is still empty.
    val selectedPlan = remember { mutableStateOf(VIPPlanKind.YEARLY) }
    val showPaymentMethodSheet = remember { mutableStateOf(false) }
    // Stays false until the purchase code it is passed to sets it. It is held only by remember, so
    // the result text below is gone once the screen leaves composition.
    val purchaseInitiatedInSession = remember { mutableStateOf(false) }
    var showRedeemDialog by remember { mutableStateOf(false) }
    // Derived from the billing state on each recomposition. It both blocks clicks on the buy
    // button and swaps its label for a spinner.
    val isPurchasing = subscriptionState == SubscriptionState.PURCHASING

    // Keyed on Unit, so plans are refreshed once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { billingService.refreshPlans() }
    // The selection falls back to the first plan offered when the chosen one is not sold.
    LaunchedEffect(plans.map { it.first }) {
        // The effect is keyed on the plan kinds only, so a price change for the same kinds does
        // not rerun it. Example: the plans are [MONTHLY, LIFETIME] and YEARLY is selected, so the
        // selection moves to MONTHLY. An empty list leaves the selection as it is.
        if (plans.isNotEmpty() && plans.none { it.first == selectedPlan.value }) {
            selectedPlan.value = plans.first().first
        }
    }

    // The order of checks decides the path. Login comes first, so a signed-out user never reaches
    // the payment sheet. When the distribution supports choosing a payment method, the sheet
    // opens. Otherwise launchPurchaseWithMethod is called at once with the three products, the
    // selection, the session flag and PayMethod.WECHAT.
    val onPurchaseClick = {
        when {
            !isLoggedIn -> onOpenLogin()
            DistributionFeatures.supportsPaymentMethodSelection -> showPaymentMethodSheet.value = true
            else -> launchPurchaseWithMethod(
                lifetime, monthly, annual, context, billingService, selectedPlan, purchaseInitiatedInSession, PayMethod.WECHAT,
            )
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            DetailBackButton(onBack)
            Image(
                painter = painterResource(R.drawable.membership_hero),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(24.dp)),
                contentScale = ContentScale.Crop,
            )
            val title = stringResource(R.string.membership_title)
            Text(
                text = title,
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = GridOneTypography.montserratOrMiSans(title),
            )
            listOf(
                R.string.membership_info_benefit_home,
                R.string.membership_info_benefit_live,
                R.string.membership_info_benefit_weather,
            ).forEach { res ->
                Text("• " + stringResource(res), color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp)
            }

            when {
                // The branches are checked in order. Any plan means cards are shown, even if an
                // error is also set. With no plans, an error shows a tappable retry line;
                // otherwise a loading line appears. The label when below has no else branch, so
                // each VIPPlanKind needs its own string there.
                plans.isNotEmpty() -> plans.forEach { (kind, product) ->
                    MembershipPlanCard(
                        product = product,
                        label = stringResource(
                            when (kind) {
                                VIPPlanKind.LIFETIME -> R.string.membership_info_plan_lifetime
                                VIPPlanKind.MONTHLY -> R.string.membership_info_plan_monthly
                                VIPPlanKind.YEARLY -> R.string.membership_info_plan_annual
                            },
                        ),
                        selected = selectedPlan.value == kind,
                        onClick = { selectedPlan.value = kind },
                    )
                }
                // Tapping the error text calls refreshPlans again. Once products arrive, the cards
                // replace this text.
                planLoadError != null -> Text(
                    text = stringResource(R.string.membership_plans_error),
                    modifier = Modifier.clickable { billingService.refreshPlans() },
                    color = MemberBadgeGold,
                    fontSize = 14.sp,
                )
                else -> Text(
                    stringResource(R.string.membership_plans_loading),
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 14.sp,
                )
            }

            // The button looks enabled whenever plans exist, but a click also needs !isPurchasing.
            // During a purchase it keeps its white background and shows a spinner instead of the
            // label.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .clip(CircleShape)
                    .background(if (plans.isNotEmpty()) Color.White else Color.White.copy(alpha = 0.3f))
                    .clickable(enabled = plans.isNotEmpty() && !isPurchasing, onClick = onPurchaseClick),
                contentAlignment = Alignment.Center,
            ) {
                if (isPurchasing) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.Black, strokeWidth = 2.5.dp)
                } else {
                    // Signed-out users see the login label, matching the click, which opens login
                    // instead of buying.
                    Text(
                        stringResource(if (isLoggedIn) R.string.membership_subscribe else R.string.membership_login_to_subscribe),
                        color = Color.Black,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // The outcome of this visit's purchase: membership is read back from the server after
            // payment, so only an active membership counts as paid.
            if (purchaseInitiatedInSession.value && !isPurchasing) {
                // Reads memberState as it is now. The not-paid text shows until the member state
                // reports a member. If that changes while the page is open, the text switches to
                // success without another purchase.
                Text(
                    text = stringResource(
                        if (memberState.isMember) R.string.membership_purchase_success else R.string.membership_purchase_not_paid,
                    ),
                    color = if (memberState.isMember) Color.White else MemberBadgeGold,
                    fontSize = 14.sp,
                )
            }
            // The redeem entry is always offered here, with no login check. The panel host below
            // is given loginService and onOpenLogin.
            Text(
                text = stringResource(R.string.cdk_redeem_title),
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .clickable { showRedeemDialog = true }
                    .padding(8.dp),
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(24.dp))
        }

        // The sheet overlay is drawn over the page inside the same Box, and it fades on both show
        // and hide.
        AnimatedVisibility(
            visible = showPaymentMethodSheet.value,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // Tapping the dimmed backdrop closes the sheet. MembershipPaymentMethodSection gets
            // the same products, selection and session flag as the direct purchase path, plus the
            // sheet flag. The value it returns is invoked with the AnimatedVisibility scope.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.6f))
                    .clickable { showPaymentMethodSheet.value = false },
                contentAlignment = Alignment.BottomCenter,
            ) {
                MembershipPaymentMethodSection(
                    lifetime, monthly, annual, context, billingService,
                    showPaymentMethodSheet, selectedPlan, purchaseInitiatedInSession,
                )(this@AnimatedVisibility)
            }
        }
    }

    // Drawn outside the Box. Only the redeem text sets showRedeemDialog to true, and onClose
    // clears it. onRedeemed refreshes member state, so a redeemed code can also change the result
    // text above.
    RedeemPanelHost(
        visible = showRedeemDialog,
        cdkRedeemService = cdkRedeemService,
        loginService = loginService,
        onClose = { showRedeemDialog = false },
        onLoginClick = onOpenLogin,
        onRedeemed = { billingService.refreshMemberState() },
    )
}

/**
 * Selection shows as a stronger background (alpha 0.12 instead of 0.05) and a gold border instead
 * of a faint white one. The label comes from the plan kind; the name and price come straight from
 * the product.
 */
@Composable
private fun MembershipPlanCard(product: ProductInfo, label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White.copy(alpha = if (selected) 0.12f else 0.05f))
            .border(1.dp, if (selected) MemberBadgeGold else Color.White.copy(alpha = 0.1f), RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text column the free width, so the price stays at the trailing edge
        // however long the name is.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(label, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(product.displayName, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
        }
        Spacer(Modifier.width(12.dp))
        Text(product.displayPrice, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}
