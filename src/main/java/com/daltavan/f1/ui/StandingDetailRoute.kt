/*
 * Rebuilds a constructor standing detail screen from the string arguments of a back-stack entry
 * and turns the screen's callbacks into navigation. Text arguments are URI-decoded and numeric
 * ones are parsed with fallbacks. A tapped driver opens a driver detail route whose segments carry
 * that driver plus this team's id, name and color.
 */
package com.daltavan.f1.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.daltavan.f1.feature.standings.ConstructorStandingDetailScreen
import kotlin.text.toDoubleOrNull
import kotlin.text.toIntOrNull

internal class StandingDetailRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        // Absent text arguments become empty strings before decoding, so every text field reaches
        // the screen as a non-null string.
        val teamId = Uri.decode(
            backStackEntry.arguments?.getString("teamId").orEmpty()
        )
        val teamName = Uri.decode(
            backStackEntry.arguments?.getString("teamName").orEmpty()
        )
        val teamColorHex = Uri.decode(
            backStackEntry.arguments?.getString("teamColorHex").orEmpty()
        )
        val nationality = Uri.decode(
            backStackEntry.arguments?.getString("nationality").orEmpty()
        )
        // Missing or unparsable numbers fall back to zero; for example, a points argument of "abc"
        // gives 0.0.
        val points = backStackEntry.arguments?.getString("points")?.toDoubleOrNull() ?: 0.0
        val wins = backStackEntry.arguments?.getString("wins")?.toIntOrNull() ?: 0

        ConstructorStandingDetailScreen(
            teamId = teamId,
            teamName = teamName,
            nationality = nationality,
            points = points,
            wins = wins,
            teamColorHex = teamColorHex,
            onBack = {
                navController.popBackStack()
            },
            onDriverClick = { driver ->
                navController.navigate(
                    "driver_detail/${nonBlankRouteSegment(Uri.encode(driver.driverId))}/${nonBlankRouteSegment(Uri.encode(driver.fullName))}/${nonBlankRouteSegment(Uri.encode(driver.code))}/${nonBlankRouteSegment(Uri.encode(teamId))}/${nonBlankRouteSegment(Uri.encode(teamName))}/${nonBlankRouteSegment(Uri.encode(""))}/0.0/0/${nonBlankRouteSegment(Uri.encode(teamColorHex))}",
                )
            }
        )
    }
}
