/*
 * Shows the help and support screen for a navigation back-stack entry, passing it a back action
 * that pops the navigation stack.
 */
package com.daltavan.f1.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.daltavan.f1.feature.more.HelpSupportScreen

class HelpSupportEntry(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        entry: NavBackStackEntry,
    ) {
        // popBackStack returns a Boolean, so the trailing Unit gives the lambda a () -> Unit type.
        val onBack = remember(navController) {
            { navController.popBackStack(); Unit }
        }
        HelpSupportScreen(
            onBack = onBack,
        )
    }
}
