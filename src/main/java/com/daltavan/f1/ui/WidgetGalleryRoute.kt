/*
 * Shows the widget gallery and maps each of its callbacks to a navigation route, passing the
 * billing and login services straight through to the screen. Custom widgets share one config route
 * keyed by size name. The config id is added as a query argument only when an existing widget is
 * edited.
 */
package com.daltavan.f1.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.daltavan.f1.auth.LoginService
import com.daltavan.f1.billing.BillingService
import com.daltavan.f1.feature.widgets.WidgetGalleryScreen

/**
 * Holds no state of its own, and the injected services are only forwarded to the screen, never
 * called here.
 */
internal class WidgetGalleryRoute(
    private val navController: NavHostController,
    private val billingService: BillingService,
    private val loginService: LoginService,
) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        // A system widget's id becomes the trailing path segment of the detail route; for example,
        // id 7 yields desktop_widget_detail/7.
        WidgetGalleryScreen(
            onDriverSelected = {
                navController.navigate("favorite_driver_picker")
            },
            onTeamSelected = {
                navController.navigate("favorite_team_picker")
            },
            onPersonalCenter = {
                navController.navigate("personal_center")
            },
            onMembership = {
                navController.navigate("membership")
            },
            onMembershipInfo = {
                navController.navigate("membership_info")
            },
            onLogin = {
                navController.navigate("login")
            },
            onCreateWidget = {
                navController.navigate("widget_settings")
            },
            onCreateCustomWidget = { size ->
                navController.navigate("custom_widget_config/${size.name}")
            },
            onEditCustomWidget = { config ->
                navController.navigate("custom_widget_config/${config.size.name}?configId=${config.id}")
            },
            onSystemWidgetSelected = { widgetId ->
                navController.navigate("desktop_widget_detail/$widgetId")
            },
            billingService = billingService,
            loginService = loginService,
        )
    }
}
