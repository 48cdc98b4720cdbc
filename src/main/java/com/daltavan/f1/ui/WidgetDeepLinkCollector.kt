/*
 * Turns widget deep-link requests from a flow into navigation. Each request resets the stack to a
 * root tab, may open a detail route on top, and is then consumed through WidgetDeepLinkRouter.
 * Custom widget requests open the Widgets tab, news requests open the News tab, and driver, team
 * and track requests resolve a route from the id.
 */
package com.daltavan.f1.ui

import androidx.navigation.NavGraph.Companion.findStartDestination
import com.daltavan.f1.WidgetDeepLinkRouter

internal class WidgetDeepLinkCollector(
    private val navController: androidx.navigation.NavHostController,
    private val context: android.content.Context,
) : kotlinx.coroutines.flow.FlowCollector<com.daltavan.f1.WidgetDeepLinkRequest?> {
    override suspend fun emit(value: com.daltavan.f1.WidgetDeepLinkRequest?) {
        // A null emission carries no request, so nothing navigates and nothing is consumed.
        val request = value ?: return
        if (request.kind == com.daltavan.f1.WidgetDeepLinkKind.CustomWidget) {
            navController.navigate(RootTab.Widgets.route) {
                // Popping to the start destination without saving state clears the earlier tab
                // stack, so the widget target starts fresh.
                popUpTo(navController.graph.findStartDestination().id) { saveState = false }
                launchSingleTop = true
                restoreState = false
            }
            WidgetDeepLinkRouter.consume(request)
            return
        }
        if (request.kind == com.daltavan.f1.WidgetDeepLinkKind.News) {
            navController.navigate(RootTab.News.route) {
                popUpTo(navController.graph.findStartDestination().id) { saveState = false }
                launchSingleTop = true
                restoreState = false
            }
            // An id such as "0", "-3" or "abc" leaves the user on the News tab with no detail
            // screen.
            val newsId = request.id.toIntOrNull()
            if (newsId != null && newsId > 0) {
                navController.navigate("news_detail/${newsId}") {
                    launchSingleTop = true
                }
            }
            WidgetDeepLinkRouter.consume(request)
            return
        }
        // If the resolver returns null, the method returns without navigating and without
        // consuming the request.
        val destination = when (request.kind) {
            com.daltavan.f1.WidgetDeepLinkKind.Driver -> resolveWidgetDriverDetailRoute(context, request.id)
            com.daltavan.f1.WidgetDeepLinkKind.Team -> resolveWidgetConstructorDetailRoute(context, request.id)
            com.daltavan.f1.WidgetDeepLinkKind.Track -> resolveWidgetRaceDetailRoute(context, request.id)
            com.daltavan.f1.WidgetDeepLinkKind.News,
            com.daltavan.f1.WidgetDeepLinkKind.CustomWidget,
            -> null
        } ?: return
        // The detail screen is opened on top of its root tab so that back returns there.
        val rootTab = when (request.kind) {
            com.daltavan.f1.WidgetDeepLinkKind.Track -> RootTab.Schedule
            com.daltavan.f1.WidgetDeepLinkKind.Driver,
            com.daltavan.f1.WidgetDeepLinkKind.Team,
            -> RootTab.Standings
            // Both kinds returned earlier, so this branch only keeps the when expression
            // exhaustive.
            com.daltavan.f1.WidgetDeepLinkKind.News,
            com.daltavan.f1.WidgetDeepLinkKind.CustomWidget,
            -> RootTab.Standings
        }
        navController.navigate(rootTab.route) {
            popUpTo(navController.graph.findStartDestination().id) { saveState = false }
            launchSingleTop = true
            restoreState = false
        }
        navController.navigate(destination) {
            launchSingleTop = true
        }
        WidgetDeepLinkRouter.consume(request)
    }
}
