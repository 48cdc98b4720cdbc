/*
 * Shows the favorite team picker screen for any navigation entry and pops the back stack when it
 * asks to go back.
 */
package com.daltavan.f1.ui

import androidx.compose.runtime.Composable
import com.daltavan.f1.feature.widgets.FavoriteTeamPickerScreen

internal class FavoriteTeamPickerRoute(
    private val navController: androidx.navigation.NavHostController,
) {
    @Composable
    operator fun invoke(entry: androidx.navigation.NavBackStackEntry) {
        FavoriteTeamPickerScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
