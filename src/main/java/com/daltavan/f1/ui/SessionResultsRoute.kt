/*
 * Rebuilds SessionResultsScreen's arguments from the back-stack entry and shows the screen, with
 * back popping the entry. RaceDetailRoute's session_results route supplies these fields in this
 * order. Text values are percent-decoded, and the ids and round are parsed as Int. Anything absent
 * or unparseable becomes "" or 0.
 */
package com.daltavan.f1.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.daltavan.f1.feature.sessionresults.SessionResultsScreen

internal class SessionResultsRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        val args = backStackEntry.arguments
        val meetingId = args?.getString("meetingId")?.toIntOrNull() ?: 0
        val sessionId = args?.getString("sessionId")?.toIntOrNull() ?: 0
        val sessionName = args?.getString("sessionName")?.let { Uri.decode(it) } ?: ""
        val raceName = args?.getString("raceName")?.let { Uri.decode(it) } ?: ""
        // The round arrives as a string segment, so "7" becomes 7, while a missing or non-numeric
        // value such as "" falls back to 0.
        val round = args?.getString("round")?.toIntOrNull() ?: 0
        val circuitId = args?.getString("circuitId")?.let { Uri.decode(it) } ?: ""
        val circuitName = args?.getString("circuitName")?.let { Uri.decode(it) } ?: ""
        val countryName = args?.getString("countryName")?.let { Uri.decode(it) } ?: ""
        val countryCode = args?.getString("countryCode")?.let { Uri.decode(it) } ?: ""

        SessionResultsScreen(
            meetingId = meetingId,
            sessionId = sessionId,
            sessionName = sessionName,
            raceName = raceName,
            round = round,
            circuitId = circuitId,
            circuitName = circuitName,
            countryName = countryName,
            countryCode = countryCode,
            onBack = { navController.popBackStack() },
        )
    }
}
