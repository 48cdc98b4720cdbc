/*
 * Connects the membership-info screen to navigation by passing it the billing, redeem and login
 * services held by the route and mapping its callbacks onto the nav controller.
 */
package com.daltavan.f1.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.daltavan.f1.auth.LoginService
import com.daltavan.f1.billing.BillingService
import com.daltavan.f1.billing.CdkRedeemService
import com.daltavan.f1.feature.more.MembershipInfoScreen

class MembershipInfoRoute(
    private val billingService: BillingService,
    private val cdkRedeemService: CdkRedeemService,
    private val loginService: LoginService,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // onOpenLogin navigates by the literal "login" route, which must exist in the graph, while
        // onBack pops this entry.
        MembershipInfoScreen(
            billingService = billingService,
            cdkRedeemService = cdkRedeemService,
            loginService = loginService,
            onBack = { navController.popBackStack() },
            onOpenLogin = { navController.navigate("login") },
        )
    }
}
