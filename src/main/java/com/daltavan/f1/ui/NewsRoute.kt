/*
 * Shows the news list and turns its callbacks into navigation: a clicked news id becomes a
 * news_detail route, and the profile action opens personal_center.
 */
package com.daltavan.f1.ui

import androidx.compose.runtime.Composable
import com.daltavan.f1.feature.news.NewsScreen

internal class NewsRoute(
    private val navController: androidx.navigation.NavHostController,
    private val loginService: com.daltavan.f1.auth.LoginService,
) {
    @Composable
    operator fun invoke(entry: androidx.navigation.NavBackStackEntry) {
        NewsScreen(
            onNewsClick = { newsId -> navController.navigate("news_detail/$newsId") },
            onProfileClick = { navController.navigate("personal_center") { launchSingleTop = true } },
            loginService = loginService,
        )
    }
}
