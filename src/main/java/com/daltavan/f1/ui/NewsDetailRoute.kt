/*
 * Shows the detail screen for the news id in a navigation entry, passes the screenshot coordinator
 * through, and pops the back stack on back.
 */
package com.daltavan.f1.ui

import androidx.compose.runtime.Composable
import com.daltavan.f1.feature.news.NewsDetailScreen
import com.daltavan.f1.screenshot.ScreenshotCaptureCoordinator

internal class NewsDetailRoute(
    private val navController: androidx.navigation.NavHostController,
    private val screenshotCaptureCoordinator: ScreenshotCaptureCoordinator,
) {
    @Composable
    operator fun invoke(entry: androidx.navigation.NavBackStackEntry) {
        // A missing argument or a non-integer one, such as "abc", falls back to 0.
        val id = entry.arguments?.getString("id")?.toIntOrNull() ?: 0
        NewsDetailScreen(
            newsId = id,
            onBack = { navController.popBackStack() },
            screenshotCaptureCoordinator = screenshotCaptureCoordinator,
        )
    }
}
