/*
 * After a successful login, refreshes membership state, shows a short success toast and leaves the
 * current screen; does nothing otherwise.
 */
package com.daltavan.f1.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.daltavan.f1.R
import com.daltavan.f1.auth.LoginState
import com.daltavan.f1.billing.BillingService

class LoginSuccessEffect(
    private val billingService: BillingService,
    private val context: Context,
    private val navController: NavHostController,
    private val loginState: State<LoginState?>,
) {
    suspend operator fun invoke() {
        // The login state is read when the effect runs, not when the class is built.
        val state = loginState.value
        if (state != null && state.isLoggedIn) {
            billingService.refreshMemberState()
            Toast.makeText(
                context,
                context.getString(R.string.login_success),
                Toast.LENGTH_SHORT,
            ).show()
            // This pop runs only after the membership refresh finishes, because that call is a
            // suspend call.
            navController.popBackStack()
        }
    }
}
