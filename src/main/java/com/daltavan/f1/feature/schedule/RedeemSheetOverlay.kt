/*
 * Shows a dimmed full-screen backdrop with a code-redemption sheet on top, driven entirely by
 * state holders the caller owns and passes in. The backdrop fades and the sheet slides, both keyed
 * to showRedeemPanel, so they appear and leave together. Tapping the backdrop or dismissing the
 * sheet hides the panel and clears the code, error and success result, but only when no redemption
 * is running. Pressing redeem hands the same holders to redeemCdkCode, which updates them as the
 * request progresses.
 */
package com.daltavan.f1.feature.schedule

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.daltavan.f1.auth.LoginService
import com.daltavan.f1.auth.LoginState
import com.daltavan.f1.billing.BillingService
import com.daltavan.f1.billing.CdkRedeemResult
import com.daltavan.f1.billing.CdkRedeemService
import kotlinx.coroutines.CoroutineScope

/**
 * The BoxWithConstraintsScope receiver is needed because the sheet position reads maxHeight from
 * it.
 */
@Composable
internal fun BoxWithConstraintsScope.RedeemSheetOverlay(
    context: Context,
    loginState: State<LoginState>,
    scope: CoroutineScope,
    cdkRedeemService: CdkRedeemService,
    loginService: LoginService,
    billingService: BillingService,
    redeemCode: MutableState<String>,
    redeemError: MutableState<String?>,
    redeemSuccess: MutableState<CdkRedeemResult?>,
    isRedeeming: MutableState<Boolean>,
    showRedeemPanel: MutableState<Boolean>,
) {
    // With a success result the sheet starts 442dp above the bottom (never above the top)
    val sheetTopDp = if (redeemSuccess.value != null) (maxHeight - 442.dp).coerceAtLeast(0.dp) else 163.dp
    // The outer fade covers only the backdrop; the nested AnimatedVisibility below uses the same
    // flag to slide the sheet.
    AnimatedVisibility(
        visible = showRedeemPanel.value,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        // With no keys, this lambda keeps the state holders seen on first composition for as long
        // as the overlay stays in the tree.
        val onDismiss = remember {
            {
                // While isRedeeming is true, taps do nothing, so the sheet stays open until the
                // request finishes.
                if (!isRedeeming.value) {
                    showRedeemPanel.value = false
                    redeemError.value = null
                    redeemSuccess.value = null
                    // Resetting the code means the next opening starts with an empty field.
                    redeemCode.value = ""
                }
                Unit
            }
        }
        // The backdrop fills the whole scope and darkens content with 56% black.
        Box(
            modifier =
                androidx.compose.ui.Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.56f))
                    .clickable(onClick = onDismiss),
            contentAlignment = Alignment.TopStart,
        ) {
            // The offset lambdas use the full height, so the sheet enters from and leaves toward
            // the bottom edge. Top padding sets its top edge: with maxHeight 800dp and a success
            // result it sits at 358dp; with maxHeight 400dp it clamps to 0dp; without a result it
            // is 163dp.
            AnimatedVisibility(
                visible = showRedeemPanel.value,
                enter = slideInVertically(initialOffsetY = { it }),
                exit = slideOutVertically(targetOffsetY = { it }),
                modifier =
                    androidx.compose.ui.Modifier
                        .fillMaxSize()
                        .padding(top = sheetTopDp),
            ) {
                val onCodeChange = remember {
                    { value: String ->
                        redeemCode.value = value
                        // Clearing the error on every edit removes a stale message as soon as the
                        // user changes the code.
                        redeemError.value = null
                    }
                }
                // Same guarded reset as the backdrop dismiss, given to the sheet for its own close
                // action.
                val onSheetDismiss = remember {
                    {
                        if (!isRedeeming.value) {
                            showRedeemPanel.value = false
                            redeemError.value = null
                            redeemSuccess.value = null
                            redeemCode.value = ""
                        }
                        Unit
                    }
                }
                // Keys cover the services, scope and context; the state holders are not keys.
                val onRedeem = remember(context, loginState, scope, cdkRedeemService, loginService, billingService) {
                    {
                        redeemCdkCode(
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
                }
                CdkRedeemSheet(
                    code = redeemCode.value,
                    errorMessage = redeemError.value,
                    successResult = redeemSuccess.value,
                    isRedeeming = isRedeeming.value,
                    onCodeChange = onCodeChange,
                    onDismiss = onSheetDismiss,
                    onRedeem = onRedeem,
                )
            }
        }
    }
}
