/*
 * Shows the standings screen as a navigation destination and turns taps into navigation. Driver
 * and constructor taps become slash-joined path routes built by the two helpers below. Mode
 * changes are written into a MutableState that the caller owns, so the selected mode is kept
 * outside this screen.
 */
package com.daltavan.f1.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.daltavan.f1.auth.LoginService
import com.daltavan.f1.billing.BillingService
import com.daltavan.f1.data.repository.ConstructorStanding
import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.feature.standings.StandingsMode
import com.daltavan.f1.feature.standings.StandingsScreen

internal class GridOneAppStandingsRoute(
    private val navController: NavHostController,
    private val billingService: BillingService,
    private val loginService: LoginService?,
    private val standingsMode: MutableState<StandingsMode>,
) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        StandingsScreen(
            onDriverClick = { standing ->
                navController.navigate(driverDetailRoute(standing))
            },
            onConstructorClick = { standing ->
                navController.navigate(constructorDetailRoute(standing))
            },
            onModeChanged = { mode ->
                standingsMode.value = mode
            },
            onUpgradeClick = { navController.navigate("membership") },
            onLoginClick = { navController.navigate("login") },
            onProfileClick = {
                navController.navigate("personal_center") {
                    // If the personal center is already on top of the stack, this reuses that
                    // entry rather than pushing a second copy.
                    launchSingleTop = true
                }
            },
            billingService = billingService,
            loginService = loginService,
        )
    }
}

/**
 * Builds a positional path of ten segments, so their order fixes the route layout. Each text field
 * is Uri-encoded so that spaces or slashes cannot break segments, for example "Red Bull" becomes
 * "Red%20Bull". A null nationality is encoded as an empty string. Points and wins go in unencoded,
 * as their toString forms.
 */
internal fun driverDetailRoute(standing: DriverStanding): String =
    listOf(
        "driver_detail",
        nonBlankRouteSegment(Uri.encode(standing.driverId)),
        nonBlankRouteSegment(Uri.encode(standing.driverName)),
        nonBlankRouteSegment(Uri.encode(standing.driverCode)),
        nonBlankRouteSegment(Uri.encode(standing.teamId)),
        nonBlankRouteSegment(Uri.encode(standing.teamName)),
        nonBlankRouteSegment(Uri.encode(standing.nationality ?: "")),
        standing.points.toString(),
        standing.wins.toString(),
        nonBlankRouteSegment(Uri.encode(standing.teamColorHex)),
    ).joinToString("/")

/**
 * Uses the same scheme as the driver route, with seven segments: the team fields, nationality,
 * points, wins and colour, but no driver fields.
 */
internal fun constructorDetailRoute(standing: ConstructorStanding): String =
    listOf(
        "constructor_detail",
        nonBlankRouteSegment(Uri.encode(standing.teamId)),
        nonBlankRouteSegment(Uri.encode(standing.teamName)),
        nonBlankRouteSegment(Uri.encode(standing.nationality ?: "")),
        standing.points.toString(),
        standing.wins.toString(),
        nonBlankRouteSegment(Uri.encode(standing.teamColorHex)),
    ).joinToString("/")
