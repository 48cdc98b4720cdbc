/*
 * Shows the more-settings screen for a navigation back-stack entry. The login and CDK redeem
 * services pass straight through to the screen. The entry adds a back action that pops the stack
 * and a login action that opens the "login" route.
 */
package com.daltavan.f1.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.daltavan.f1.auth.LoginService
import com.daltavan.f1.billing.CdkRedeemService
import com.daltavan.f1.feature.more.MoreSettingsScreen

class MoreSettingsEntry(
    private val navController: NavHostController,
    private val loginService: LoginService,
    private val cdkRedeemService: CdkRedeemService,
) {
    @Composable
    operator fun invoke(
        entry: NavBackStackEntry,
    ) {
        // Keyed on navController, so the screen gets the same lambda on each recomposition unless
        // the controller changes.
        val onBack = remember(navController) {
            { navController.popBackStack(); Unit }
        }
        val onLogin = remember(navController) {
            { navController.navigate("login"); Unit }
        }
        MoreSettingsScreen(
            onBack = onBack,
            loginService = loginService,
            cdkRedeemService = cdkRedeemService,
            onLogin = onLogin,
        )
    }
}
