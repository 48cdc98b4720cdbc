/*
 * Hosts a caller-supplied panel inside a full-size BoxWithConstraints and passes the panel this
 * holder, so it can read and write the shared redeem, login and coroutine state. When the view
 * sits in a dialog window, it also sets that window's soft-input mode on each composition.
 */
package com.daltavan.f1.feature.schedule

import android.content.Context
import android.view.WindowManager
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import com.daltavan.f1.auth.LoginService
import com.daltavan.f1.auth.LoginState
import com.daltavan.f1.billing.BillingService
import com.daltavan.f1.billing.CdkRedeemResult
import com.daltavan.f1.billing.CdkRedeemService
import kotlinx.coroutines.CoroutineScope

internal class F1SharePromotionPanelContent(
    val redeemSuccess: MutableState<CdkRedeemResult?>,
    val showRedeemPanel: MutableState<Boolean>,
    val isRedeeming: MutableState<Boolean>,
    val redeemError: MutableState<String?>,
    val redeemCode: MutableState<String>,
    val context: Context,
    val loginState: State<LoginState>,
    val scope: CoroutineScope,
    val cdkRedeemService: CdkRedeemService,
    val loginService: LoginService,
    val billingService: BillingService,
) {
    @Composable
    fun Content(panel: @Composable BoxWithConstraintsScope.(F1SharePromotionPanelContent) -> Unit) {
        // The cast yields null when the view is not hosted by a dialog, and then the soft-input
        // call below does nothing.
        val window = (LocalView.current.parent as? DialogWindowProvider)?.window
        // 弹窗窗口不随软键盘调整布局
        val applySoftInputMode = remember(window) {
            { window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING); Unit }
        }
        // SideEffect runs after every successful composition, so the mode is reapplied on each
        // recomposition; remember keyed on window keeps one lambda per window.
        SideEffect(applySoftInputMode)
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            panel(this@F1SharePromotionPanelContent)
        }
    }
}
