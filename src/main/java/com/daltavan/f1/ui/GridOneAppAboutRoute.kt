/*
 * Wraps the about screen as a navigation destination whose back action pops the shared navigation
 * back stack.
 */
package com.daltavan.f1.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.daltavan.f1.feature.more.AboutScreen

internal class GridOneAppAboutRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        AboutScreen(onBack = { navController.popBackStack() })
    }
}
