/*
 * Shows the favorite driver picker screen and gives it a back callback that pops the navigation
 * back stack.
 */
package com.daltavan.f1.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.daltavan.f1.feature.widgets.FavoriteDriverPickerScreen

internal class FavoriteDriverPickerDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(navBackStackEntry: NavBackStackEntry) {
        // Remembered per navController so the callback stays the same across recompositions.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        FavoriteDriverPickerScreen(
            onBack = onBack
        )
    }
}
