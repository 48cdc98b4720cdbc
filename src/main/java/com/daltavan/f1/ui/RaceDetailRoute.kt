package com.daltavan.f1.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.daltavan.f1.feature.racedetail.RaceDetailScreen

/**
 * Turns the race-detail back stack arguments into RaceDetailScreen parameters and builds the
 * routes for its two child screens.
 */
internal class RaceDetailRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        val args = backStackEntry.arguments
        // A missing or non-numeric id becomes 0 instead of throwing.
        val meetingId = args?.getString("meetingId")?.toIntOrNull() ?: 0
        val sessionId = args?.getString("sessionId")?.toIntOrNull() ?: 0
        val raceName = args?.getString("raceName")?.let { Uri.decode(it) } ?: ""

        RaceDetailScreen(
            meetingId = meetingId,
            sessionId = sessionId,
            raceName = raceName,
            onBack = { navController.popBackStack() },
            onSessionResults = { session, race ->
                val sName = session.sessionName ?: session.normalizedType?.name ?: ""
                val d = race.race
                val route = listOf(
                    "session_results",
                    d.meetingId.toString(),
                    session.id.toString(),
                    Uri.encode(sName),
                    Uri.encode(raceName),
                    d.round.toString(),
                    Uri.encode(d.circuitId ?: ""),
                    Uri.encode(d.circuitName),
                    Uri.encode(d.countryName ?: ""),
                    Uri.encode(d.countryCode ?: ""),
                ).joinToString("/")
                navController.navigate(route)
            },
            onStartingGrid = { session, race ->
                val d = race.race
                val route = listOf(
                    "starting_grid",
                    d.meetingId.toString(),
                    session.id.toString(),
                    Uri.encode(raceName),
                    d.round.toString(),
                    Uri.encode(d.countryName ?: ""),
                    Uri.encode(d.countryCode ?: ""),
                ).joinToString("/")
                val query = "circuitId=${Uri.encode(d.circuitId ?: "")}&circuitName=${Uri.encode(d.circuitName)}"
                navController.navigate("$route?$query")
            },
        )
    }
}
