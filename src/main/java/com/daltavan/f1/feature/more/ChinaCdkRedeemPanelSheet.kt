/*
 * Shows a modal redeem sheet: a dimmed scrim fades in, and the panel content slides up from below
 * it. The caller owns the code, error, success and in-progress states. Here only the success
 * result and the in-progress flag are read: success picks the panel's vertical placement, and
 * in-progress decides whether tapping the scrim may close it. The state holders and callbacks are
 * passed unchanged to ChinaCdkRedeemPanelContent.
 */
package com.daltavan.f1.feature.more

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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.daltavan.f1.auth.LoginService
import com.daltavan.f1.billing.CdkRedeemResult
import com.daltavan.f1.billing.CdkRedeemService
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope

@Composable
fun BoxWithConstraintsScope.ChinaCdkRedeemPanelSheet(
    visible: Boolean,
    onClose: () -> Unit,
    loginService: LoginService,
    onLoginClick: () -> Unit,
    context: Context,
    scope: CoroutineScope,
    cdkRedeemService: CdkRedeemService,
    onRedeemed: () -> Unit,
    codeState: MutableState<String>,
    errorState: MutableState<String?>,
    successState: MutableState<CdkRedeemResult?>,
    isRedeemingState: MutableState<Boolean>,
) {
    // A non-null redeem result switches the layout to the bottom-anchored success sheet.
    val isSuccess = chinaCdkRedeemPanelSuccess(successState) != null
    // maxHeight comes from the BoxWithConstraints receiver. For example, with 800dp the success
    // sheet gets 358dp of top padding, leaving the bottom 442dp. Below 442dp the padding clamps to
    // zero.
    val sheetMaxHeight = maxHeight
    // The success sheet is anchored to the bottom; the input sheet sits at a fixed top offset.
    val topPadding = if (isSuccess) {
        (sheetMaxHeight - 442.dp).coerceAtLeast(0.dp)
    } else {
        163.dp
    }
    // Fades only the scrim; the panel's own slide runs inside it.
    AnimatedVisibility(visible = visible, enter = fadeIn(), exit = fadeOut()) {
        // The scrim closes the sheet on tap, except while a redeem is running, so the panel stays
        // open until the request finishes.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.56f))
                .clickable(
                    enabled = !chinaCdkRedeemPanelIsRedeeming(isRedeemingState),
                    onClick = onClose,
                ),
        ) {
            // Each slide offset equals the panel's full height, so the panel enters from just
            // below its padded position and leaves the same way.
            AnimatedVisibility(
                visible = visible,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = topPadding),
                enter = slideInVertically { fullHeight -> fullHeight },
                exit = slideOutVertically { fullHeight -> fullHeight },
            ) {
                ChinaCdkRedeemPanelContent(
                    onClose = onClose,
                    loginService = loginService,
                    onLoginClick = onLoginClick,
                    context = context,
                    scope = scope,
                    cdkRedeemService = cdkRedeemService,
                    onRedeemed = onRedeemed,
                    codeState = codeState,
                    errorState = errorState,
                    successState = successState,
                    isRedeemingState = isRedeemingState,
                )
            }
        }
    }
}

/**
 * Reads the state's value during composition, so a new result recomposes the sheet and moves it.
 */
private fun chinaCdkRedeemPanelSuccess(state: MutableState<CdkRedeemResult?>): CdkRedeemResult? = state.value

/**
 * Read in composition, so the scrim's clickability updates as redeeming starts and ends.
 */
private fun chinaCdkRedeemPanelIsRedeeming(state: MutableState<Boolean>): Boolean = state.value
