/*
 * Renders the desktop widget detail screen for a back-stack entry, passing its image resource id
 * and mapping back, driver and team taps to popping the stack or opening a favorite picker.
 */
package com.daltavan.f1.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.daltavan.f1.feature.widgets.DesktopWidgetDetailScreen

internal class DesktopWidgetDetailRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        // Without an arguments bundle, or without this key in it, the id is 0.
        val imageResId = backStackEntry.arguments?.getInt("imageResId") ?: 0

        DesktopWidgetDetailScreen(
            imageResId = imageResId,
            onBack = {
                navController.popBackStack()
            },
            onDriverClick = {
                navController.navigate("favorite_driver_picker")
            },
            onTeamClick = {
                navController.navigate("favorite_team_picker")
            },
        )
    }
}
