/*
 * Reads the starting grid's race identifiers and location labels from the back-stack entry and
 * passes them to StartingGridScreen, popping the entry on back. Text values are percent-decoded
 * and numeric ones parsed as Int, with "" or 0 used for anything absent or malformed.
 */
package com.daltavan.f1.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.daltavan.f1.feature.sessionresults.StartingGridScreen

internal class StartingGridRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        val args = backStackEntry.arguments
        val meetingId = args?.getString("meetingId")?.toIntOrNull() ?: 0
        val raceSessionId = args?.getString("raceSessionId")?.toIntOrNull() ?: 0
        val raceName = args?.getString("raceName")?.let { Uri.decode(it) } ?: ""
        val round = args?.getString("round")?.toIntOrNull() ?: 0
        val countryName = args?.getString("countryName")?.let { Uri.decode(it) } ?: ""
        val countryCode = args?.getString("countryCode")?.let { Uri.decode(it) } ?: ""
        // circuitId and circuitName are the query-string values that RaceDetailRoute appends, so
        // they can be missing from a route, and then they come out as "".
        val circuitId = args?.getString("circuitId")?.let { Uri.decode(it) } ?: ""
        val circuitName = args?.getString("circuitName")?.let { Uri.decode(it) } ?: ""

        StartingGridScreen(
            meetingId = meetingId,
            raceSessionId = raceSessionId,
            raceName = raceName,
            round = round,
            countryName = countryName,
            countryCode = countryCode,
            circuitId = circuitId,
            circuitName = circuitName,
            onBack = { navController.popBackStack() },
        )
    }
}
