/*
 * Shows the personal center screen for a navigation back-stack entry. The login, billing and CDK
 * redeem services pass straight through to the screen. Each other screen argument is a remembered
 * lambda that either pops the stack or navigates to a fixed route name. The only branching lambda
 * is the membership action, which depends on the login flag given at construction.
 */
package com.daltavan.f1.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.daltavan.f1.auth.LoginService
import com.daltavan.f1.billing.BillingService
import com.daltavan.f1.billing.CdkRedeemService
import com.daltavan.f1.feature.more.PersonalCenterScreen

class PersonalCenterEntry(
    private val navController: NavHostController,
    private val loginService: LoginService,
    private val billingService: BillingService,
    private val cdkRedeemService: CdkRedeemService,
    private val isLoggedIn: Boolean,
) {
    @Composable
    operator fun invoke(
        entry: NavBackStackEntry,
    ) {
        val onBack = remember(navController) {
            { navController.popBackStack(); Unit }
        }
        val onAbout = remember(navController) {
            { navController.navigate("about"); Unit }
        }
        val onWidgetSettings = remember(navController) {
            { navController.navigate("widget_settings"); Unit }
        }
        val onMoreSettings = remember(navController) {
            { navController.navigate("more_settings"); Unit }
        }
        val onHelpSupport = remember(navController) {
            { navController.navigate("help_support"); Unit }
        }
        val onLogin = remember(navController) {
            { navController.navigate("login"); Unit }
        }
        // isLoggedIn is a remember key, so a new flag value at this position rebuilds the lambda
        // instead of keeping the old route choice. With isLoggedIn false the action opens "login";
        // with true it opens "membership".
        val onMembership = remember(navController, isLoggedIn) {
            {
                navController.navigate(if (!isLoggedIn) "login" else "membership")
                Unit
            }
        }
        val onMembershipInfo = remember(navController) {
            { navController.navigate("membership_info"); Unit }
        }
        val onCommunity = remember(navController) {
            { navController.navigate("community"); Unit }
        }
        // The settings action goes to the "more_settings" route. The membership-info action always
        // opens "membership_info", whatever the login flag.
        PersonalCenterScreen(
            onBack = onBack,
            onAbout = onAbout,
            onWidgetSettings = onWidgetSettings,
            onSettings = onMoreSettings,
            onHelpSupport = onHelpSupport,
            loginService = loginService,
            billingService = billingService,
            cdkRedeemService = cdkRedeemService,
            onLogin = onLogin,
            onMembership = onMembership,
            onMembershipInfo = onMembershipInfo,
            onCommunity = onCommunity,
        )
    }
}
