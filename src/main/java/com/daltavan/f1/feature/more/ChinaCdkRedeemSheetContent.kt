/*
 * Drives a code-redemption sheet. The public composable wraps the caller's callbacks and four
 * MutableState holders in a private class, whose invoke reads those states, builds remembered
 * callbacks and renders CdkRedeemSheet. A submit passes three checks in this order: a redemption
 * already running, login status, then blank input. It then launches the redeem call in the
 * supplied scope and writes the outcome back into the shared states. The caller owns every state,
 * and the class keeps none of its own.
 */
package com.daltavan.f1.feature.more

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.daltavan.f1.R
import com.daltavan.f1.auth.LoginService
import com.daltavan.f1.billing.CdkErrorKind
import com.daltavan.f1.billing.CdkRedeemOutcome
import com.daltavan.f1.billing.CdkRedeemResult
import com.daltavan.f1.billing.CdkRedeemService
import com.daltavan.f1.billing.displayMessage
import com.daltavan.f1.feature.schedule.CdkRedeemSheet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ChinaCdkRedeemSheetContent(
  private val onClose: () -> Unit,
  private val loginService: LoginService?,
  private val onLoginClick: () -> Unit,
  private val context: Context,
  private val scope: CoroutineScope,
  private val cdkRedeemService: CdkRedeemService,
  private val onRedeemed: () -> Unit,
  private val codeState: MutableState<String>,
  private val errorState: MutableState<String?>,
  private val successState: MutableState<CdkRedeemResult?>,
  private val isRedeemingState: MutableState<Boolean>,
) {
  @Composable
  fun AnimatedVisibilityScope.invoke() {
    val code = codeState.value
    val error = errorState.value
    val result = successState.value
    val isRedeeming = isRedeemingState.value
    // Typing clears any error, so a stale message disappears as soon as the user edits the code.
    val onCodeChange =
      remember {
        { value: String ->
          codeState.value = value
          errorState.value = null
        }
      }
    // The lambda is rebuilt when a dependency changes. The states are read only when it runs, so
    // they are not keys.
    val onSubmit =
      remember(loginService, onLoginClick, context, scope, cdkRedeemService, onRedeemed) {
        {
          submitRedeem(
            loginService = loginService,
            onLoginClick = onLoginClick,
            context = context,
            scope = scope,
            isRedeeming = isRedeemingState,
            code = codeState,
            error = errorState,
            onRedeemed = onRedeemed,
            cdkRedeemService = cdkRedeemService,
            success = successState,
          )
        }
      }
    CdkRedeemSheet(
      code = code,
      error = error,
      result = result,
      isRedeeming = isRedeeming,
      onCodeChange = onCodeChange,
      onClose = onClose,
      onSubmit = onSubmit,
    )
  }

  private fun submitRedeem(
    loginService: LoginService?,
    onLoginClick: () -> Unit,
    context: Context,
    scope: CoroutineScope,
    isRedeeming: MutableState<Boolean>,
    code: MutableState<String>,
    error: MutableState<String?>,
    onRedeemed: () -> Unit,
    cdkRedeemService: CdkRedeemService,
    success: MutableState<CdkRedeemResult?>,
  ) {
    // Taps made while a redemption is still marked as running are ignored.
    if (isRedeeming.value) return
    // Not logged in: hand off to the login flow instead of redeeming.
    val loginState = loginService?.loginState?.value
    // A null loginService or login state counts as logged out.
    if (loginState?.isLoggedIn != true) {
      onLoginClick()
      return
    }
    if (code.value.isBlank()) {
      error.value = context.getString(R.string.cdk_redeem_empty)
      return
    }
    scope.launch {
      isRedeeming.value = true
      // The code is trimmed, so "  ABC " is sent as "ABC". Any exception thrown by redeem becomes
      // a NETWORK failure.
      val outcomeResult =
        runCatching { cdkRedeemService.redeem(code.value.trim()) }
          .getOrElse { CdkRedeemOutcome.Failed(CdkErrorKind.NETWORK) }
      // The flag is cleared before branching, so submitting is re-enabled after either outcome.
      isRedeeming.value = false
      when (outcomeResult) {
        is CdkRedeemOutcome.Success -> {
          // On success the error and the input are cleared, the profile is fetched again, and then
          // the caller is notified.
          success.value = outcomeResult.value
          error.value = null
          code.value = ""
          loginService?.fetchProfile(true)
          onRedeemed()
        }

        is CdkRedeemOutcome.Failed -> {
          // Error kinds are turned into text through context.cdkErrorMessage.
          error.value = outcomeResult.displayMessage { kind -> context.cdkErrorMessage(kind) }
        }
      }
    }
  }
}

@Composable
internal fun AnimatedVisibilityScope.ChinaCdkRedeemPanelContent(
  onClose: () -> Unit,
  loginService: LoginService?,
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
  // with supplies the instance as the dispatch receiver, so the member extension invoke can run on
  // this AnimatedVisibilityScope.
  with(
    ChinaCdkRedeemSheetContent(
      onClose, loginService, onLoginClick, context, scope, cdkRedeemService, onRedeemed,
      codeState, errorState, successState, isRedeemingState,
    ),
  ) { invoke() }
}
