/*
 * Shows the custom widget configuration screen for one navigation entry. It reads the "size" and
 * "configId" route arguments, looks up any saved widget for that id in the store, and reads
 * membership from the optional billing service. These values and the navigation callbacks go to
 * CustomWidgetConfigScreen, and the callbacks are remembered so they stay stable across
 * recompositions.
 */
package com.daltavan.f1.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import com.daltavan.f1.billing.BillingService
import com.daltavan.f1.feature.widgets.custom.CustomWidgetConfigScreen
import com.daltavan.f1.feature.widgets.custom.CustomWidgetSize
import com.daltavan.f1.feature.widgets.custom.CustomWidgetStore

internal class CustomWidgetConfigDestination(
    private val navGraphBuilder: NavGraphBuilder,
    private val context: Context,
    private val billingService: BillingService?,
    private val isLoggedIn: Boolean,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(navBackStackEntry: NavBackStackEntry) {
        val sizeStr = navBackStackEntry.arguments?.getString("size")
        val configId = navBackStackEntry.arguments?.getString("configId")
        // Missing or unknown size arguments fall back to SMALL.
        val size = try {
            CustomWidgetSize.valueOf(sizeStr ?: "")
        } catch (_: Throwable) {
            CustomWidgetSize.SMALL
        }
        val customWidgetStore = remember(context) { CustomWidgetStore.getInstance(context) }
        // Keyed on configId, so the store lookup reruns only when the id changes; a null id gives
        // no saved widget.
        val existingWidget = remember(configId) {
            configId?.let { customWidgetStore.widget(it) }
        }
        // With no billing service, memberState is null and isMember is false; collecting the state
        // recomposes when membership changes.
        val memberState = billingService?.memberState?.collectAsState()
        val isMember = memberState?.value?.isMember == true
        val onLogin = remember(navController) { { navController.navigate("login") } }
        // popBackStack returns a Boolean, so the trailing Unit makes the lambda return Unit.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        // Also keyed on isLoggedIn so the route updates after sign-in; signed-out users go to
        // login instead of membership.
        val onMembership = remember(navController, isLoggedIn) { { navController.navigate(if (isLoggedIn) "membership" else "login") } }
        CustomWidgetConfigScreen(
            size = size,
            savedWidget = existingWidget,
            member = isMember,
            signedIn = isLoggedIn,
            onLogin = onLogin,
            onBack = onBack,
            onMembership = onMembership
        )
    }
}
