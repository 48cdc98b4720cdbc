/*
 * Wraps the community screen as a navigation destination. It hands the injected screenshot capture
 * coordinator through to the screen and makes back pop the shared navigation stack.
 */
package com.daltavan.f1.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.daltavan.f1.feature.schedule.F1CommunityScreen
import com.daltavan.f1.screenshot.ScreenshotCaptureCoordinator

internal class GridOneAppCommunityRoute(
    private val coordinator: ScreenshotCaptureCoordinator,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        F1CommunityScreen(
            screenshotCaptureCoordinator = coordinator,
            onBack = { navController.popBackStack() },
        )
    }
}
