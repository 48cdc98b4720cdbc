/*
 * Shows the login screen as a navigation destination, with its loading flag and login state drawn
 * from an optional login service. A login service is not required: without one, the screen renders
 * as logged out and not loading, and its login buttons do nothing. Each change in logged-in status
 * re-runs a login effect with billing and navigation.
 */
package com.daltavan.f1.ui

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.daltavan.f1.auth.LoginService
import com.daltavan.f1.billing.BillingService
import com.daltavan.f1.feature.auth.LoginScreen

internal class GridOneAppLoginRoute(
    private val loginService: LoginService?,
    private val billingService: BillingService,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        val context = LocalContext.current
        // The composition's context must be an Activity, because the cast throws otherwise; the
        // activity is then passed to both login calls.
        val activity = context as Activity
        // With no login service, a remembered null state keeps loggedIn null, so the effect runs
        // once and stays put.
        val loginState =
            loginService?.loginState?.collectAsState() ?: remember { mutableStateOf(null) }
        val loggedIn = loginState.value?.isLoggedIn
        // Keyed on loggedIn, so this restarts only when it moves between null, false and true, not
        // on every recomposition.
        LaunchedEffect(loggedIn) {
            handleLoginEffect(billingService, context, navController, loginState)
        }
        val isLoggingIn =
            loginService?.isLoggingIn?.collectAsState() ?: remember { mutableStateOf(false) }
        LoginScreen(
            isLoading = isLoggingIn.value,
            onWeChatLogin = { loginService?.loginWithWechat(activity) },
            onGoogleLogin = { loginService?.loginWithGoogle(activity) },
            onBack = { navController.popBackStack() },
        )
    }
}
