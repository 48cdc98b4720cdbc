/*
 * Shows the widget settings screen for a navigation back-stack entry. It passes three remembered
 * actions: back pops the stack, and the favorite driver and team actions open their picker routes
 * by name.
 */
package com.daltavan.f1.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.daltavan.f1.feature.more.WidgetSettingsScreen

class WidgetSettingsEntry(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        entry: NavBackStackEntry,
    ) {
        val onBack = remember(navController) {
            { navController.popBackStack(); Unit }
        }
        // Each picker is a separate route pushed on top of this screen. Popping back from it
        // returns here.
        val onFavoriteDriver = remember(navController) {
            { navController.navigate("favorite_driver_picker"); Unit }
        }
        val onFavoriteTeam = remember(navController) {
            { navController.navigate("favorite_team_picker"); Unit }
        }
        WidgetSettingsScreen(
            onBack = onBack,
            onFavoriteDriver = onFavoriteDriver,
            onFavoriteTeam = onFavoriteTeam,
        )
    }
}
