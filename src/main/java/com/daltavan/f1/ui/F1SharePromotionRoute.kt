/*
 * Shows the share-promotion screen as a navigation destination. The route keeps the screenshot,
 * redeem, login and billing services and the nav controller, and passes them to the screen when it
 * is composed. It also turns the screen's back and login requests into nav controller calls.
 */
package com.daltavan.f1.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.daltavan.f1.auth.LoginService
import com.daltavan.f1.billing.BillingService
import com.daltavan.f1.billing.CdkRedeemService
import com.daltavan.f1.feature.schedule.F1SharePromotionScreen
import com.daltavan.f1.screenshot.ScreenshotCaptureCoordinator

class F1SharePromotionRoute(
    private val screenshotCaptureCoordinator: ScreenshotCaptureCoordinator,
    private val cdkRedeemService: CdkRedeemService,
    private val loginService: LoginService,
    private val billingService: BillingService,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // Back pops the current entry. Login pushes the destination registered under the literal
        // "login" route, so that string must match the nav graph.
        F1SharePromotionScreen(
            screenshotCaptureCoordinator = screenshotCaptureCoordinator,
            cdkRedeemService = cdkRedeemService,
            loginService = loginService,
            billingService = billingService,
            onBack = { navController.popBackStack() },
            onOpenLogin = { navController.navigate("login") },
        )
    }
}
