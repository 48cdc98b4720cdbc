/*
 * Reads a driver's standing details from the navigation back-stack entry's string arguments,
 * percent-decoding the text fields and parsing the numbers, and hands them to
 * DriverStandingDetailScreen. Absent arguments become "" for text, 0.0 for points and 0 for wins,
 * so the screen still gets a full set of values. Pressing back pops this entry off the
 * NavHostController.
 */
package com.daltavan.f1.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.daltavan.f1.feature.standings.DriverStandingDetailScreen

internal class DriverStandingDetailRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        val args = backStackEntry.arguments
        val driverId = args?.getString("driverId")?.let { Uri.decode(it) } ?: ""
        val driverName = args?.getString("driverName")?.let { Uri.decode(it) } ?: ""
        val driverCode = args?.getString("driverCode")?.let { Uri.decode(it) } ?: ""
        val teamId = args?.getString("teamId")?.let { Uri.decode(it) } ?: ""
        val teamName = args?.getString("teamName")?.let { Uri.decode(it) } ?: ""
        val nationality = args?.getString("nationality")?.let { Uri.decode(it) } ?: ""
        // Points are parsed as a Double, so a fractional total such as "12.5" keeps its half
        // point; text that fails to parse gives 0.0 rather than throwing.
        val points = args?.getString("points")?.toDoubleOrNull() ?: 0.0
        val wins = args?.getString("wins")?.toIntOrNull() ?: 0
        val teamColorHex = args?.getString("teamColorHex")?.let { Uri.decode(it) } ?: ""

        DriverStandingDetailScreen(
            driverId = driverId,
            driverName = driverName,
            driverCode = driverCode,
            initialTeamId = teamId,
            teamName = teamName,
            nationality = nationality,
            points = points,
            wins = wins,
            teamColorHex = teamColorHex,
            onBack = { navController.popBackStack() },
        )
    }
}
