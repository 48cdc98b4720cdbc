/*
 * Rebuilds the 3D live-track page's inputs from the string arguments of a back-stack entry and
 * renders the page with them, with back wired to the nav controller.
 */
package com.daltavan.f1.ui

import android.net.Uri

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.daltavan.f1.feature.livetiming.LiveTrack3DPage
import com.daltavan.f1.screenshot.ScreenshotCaptureCoordinator

class LiveTrack3DRoute(
    private val screenshotCaptureCoordinator: ScreenshotCaptureCoordinator,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // Every argument is read as a string, and a missing argument or null bundle yields null.
        // raceName, circuitName, sessionName and sessionType then fall back to empty. Numbers that
        // fail to parse become null: for example, latitude "abc" gives null, and only startEpoch
        // falls back to 0L. raceName and circuitName go through Uri.decode, and the rest through
        // decodeRouteValue.
        LiveTrack3DPage(
            raceName = entry.arguments?.getString("raceName")?.let { Uri.decode(it) }.orEmpty(),
            circuitId = entry.arguments?.getString("circuitId")?.decodeRouteValue(),
            circuitName = entry.arguments?.getString("circuitName")?.let { Uri.decode(it) }.orEmpty(),
            countryName = entry.arguments?.getString("countryName")?.decodeRouteValue(),
            latitude = entry.arguments?.getString("latitude")?.decodeRouteValue()?.toDoubleOrNull(),
            longitude = entry.arguments?.getString("longitude")?.decodeRouteValue()?.toDoubleOrNull(),
            meetingId = entry.arguments?.getString("meetingId")?.decodeRouteValue()?.toIntOrNull(),
            round = entry.arguments?.getString("round")?.decodeRouteValue()?.toIntOrNull(),
            sessionName = entry.arguments?.getString("sessionName")?.decodeRouteValue().orEmpty(),
            sessionType = entry.arguments?.getString("sessionType")?.decodeRouteValue().orEmpty(),
            startEpoch = entry.arguments?.getString("startEpoch")?.decodeRouteValue()?.toLongOrNull() ?: 0L,
            endEpoch = entry.arguments?.getString("endEpoch")?.decodeRouteValue()?.toLongOrNull(),
            isScreenshotCapturing = screenshotCaptureCoordinator.isCapturing,
            onBack = { navController.popBackStack() },
        )
    }
}
