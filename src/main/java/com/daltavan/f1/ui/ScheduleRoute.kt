/*
 * Shows the schedule screen and maps each of its callbacks to a navigation call on the shared
 * controller, passing the billing service, the login service and the banner shake trigger straight
 * through.
 */
package com.daltavan.f1.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import com.daltavan.f1.feature.schedule.ScheduleScreen

/**
 * The shake trigger is a plain Long fixed at construction, so the screen sees a new value only
 * through a new route instance.
 */
internal class ScheduleRoute(
    private val billingService: com.daltavan.f1.billing.BillingService,
    private val loginService: com.daltavan.f1.auth.LoginService,
    private val navController: androidx.navigation.NavHostController,
    private val liveTimingBannerShakeTrigger: Long,
) {
    @Composable
    operator fun invoke(entry: androidx.navigation.NavBackStackEntry) {
        // The race name is URI-encoded so that spaces or slashes cannot split the race_detail
        // path; meeting 1, session 2 and "Monaco GP" give race_detail/1/2/Monaco%20GP.
        ScheduleScreen(
            onRaceClick = { race ->
                navController.navigate(
                    "race_detail/" + race.meetingId + "/" + race.sessionId + "/" + Uri.encode(race.raceName)
                )
            },
            onSharePromotionClick = { navController.navigate("share_promotion") { launchSingleTop = true } },
            onMembershipClick = { navController.navigate("membership") },
            onOpenLiveTrack3D = { context ->
                navController.navigate(liveTrack3DRoute(context)) { launchSingleTop = true }
            },
            onLoginClick = { navController.navigate("login") },
            onProfileClick = { navController.navigate("personal_center") { launchSingleTop = true } },
            billingService = billingService,
            loginService = loginService,
            liveTimingBannerShakeTrigger = liveTimingBannerShakeTrigger,
        )
    }
}
