/*
 * Opens the race detail screen for a meeting and session read from back-stack arguments, and turns
 * its two callbacks into navigation routes. Each route is a slash-joined string whose text
 * segments go through Uri.encode, so a name containing a slash or a space stays inside one
 * segment: "A/B" becomes "A%2FB" and "Emilia Romagna" becomes "Emilia%20Romagna". The receiving
 * routes decode these values again.
 */
package com.daltavan.f1.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.daltavan.f1.feature.racedetail.RaceDetailScreen

internal class RaceDetailRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        val args = backStackEntry.arguments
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
                val raceSummary = race.race
                val route = listOf(
                    "session_results",
                    raceSummary.meetingId.toString(),
                    session.id.toString(),
                    Uri.encode(sName),
                    Uri.encode(raceName),
                    raceSummary.round.toString(),
                    Uri.encode(raceSummary.circuitId ?: ""),
                    Uri.encode(raceSummary.circuitName),
                    Uri.encode(raceSummary.countryName ?: ""),
                    Uri.encode(raceSummary.countryCode ?: ""),
                ).joinToString("/")
                navController.navigate(route)
            },
            onStartingGrid = { session, race ->
                val raceSummary = race.race
                val route = listOf(
                    "starting_grid",
                    raceSummary.meetingId.toString(),
                    session.id.toString(),
                    Uri.encode(raceName),
                    raceSummary.round.toString(),
                    Uri.encode(raceSummary.countryName ?: ""),
                    Uri.encode(raceSummary.countryCode ?: ""),
                ).joinToString("/")
                val query = "circuitId=${Uri.encode(raceSummary.circuitId ?: "")}&circuitName=${Uri.encode(raceSummary.circuitName)}"
                navController.navigate("$route?$query")
            },
        )
    }
}
