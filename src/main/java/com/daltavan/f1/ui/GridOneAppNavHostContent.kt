/*
 * Hosts every screen of the app in one navigation graph, drawn over a black background. The
 * constructor captures the services, the controller and shared UI state once. invoke passes them
 * to each destination, which builds its screen object and calls it with the matched back stack
 * entry. Navigation starts on the schedule tab. Other screens open through navController calls
 * whose route strings must fit one of the patterns declared here, with the same segment count and
 * order.
 */
package com.daltavan.f1.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.daltavan.f1.auth.LoginService
import com.daltavan.f1.billing.BillingService
import com.daltavan.f1.billing.CdkRedeemService
import com.daltavan.f1.feature.standings.StandingsMode
import com.daltavan.f1.screenshot.ScreenshotCaptureCoordinator
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.haze

/** [GridOneApp] 的主 [NavHost] 及其全部路由。 */
internal class GridOneAppNavHostContent(
    private val showBottomBar: Boolean,
    private val tabBarHazeState: HazeState,
    private val navController: NavHostController,
    private val billingService: BillingService,
    private val loginService: LoginService,
    private val liveTimingBannerShakeTrigger: Long,
    private val context: Context,
    private val isLoggedIn: Boolean,
    private val screenshotCaptureCoordinator: ScreenshotCaptureCoordinator,
    private val cdkRedeemService: CdkRedeemService,
    private val standingsModeState: MutableState<StandingsMode>,
) {
    /**
     * Constructor values are fixed for this instance, so a changed isLoggedIn or
     * liveTimingBannerShakeTrigger reaches the routes only through a newly constructed instance.
     * standingsModeState is handed over as a state holder, so the standings route sees writes to
     * that same object.
     */
    @Composable
    operator fun invoke(unusedPaddingValues: PaddingValues) {
        // When the bottom bar is hidden, the bare Modifier makes then() add nothing, leaving only
        // the black background.
        Box(
            modifier = Modifier
                .background(Color.Black)
                .then(
                    if (showBottomBar) {
                        // Marks everything drawn inside this box as the haze source for
                        // tabBarHazeState, so elements sharing that state can blur the screens
                        // beneath them.
                        Modifier.haze(tabBarHazeState)
                    } else {
                        Modifier
                    },
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // The start route is registered below as the first destination. Placeholders with no
            // matching navArgument are read as strings.
            NavHost(
                navController = navController,
                startDestination = RootTab.Schedule.route,
            ) {
                composable(RootTab.Schedule.route) {
                    ScheduleRoute(billingService, loginService, navController, liveTimingBannerShakeTrigger)(it)
                }
                composable(RootTab.Standings.route) {
                    GridOneAppStandingsRoute(navController, billingService, loginService, standingsModeState)(it)
                }
                composable(RootTab.Widgets.route) {
                    WidgetGalleryRoute(navController, billingService, loginService)(it)
                }
                // imageResId is IntType, so desktop_widget_detail/42 matches with 42 as an Int,
                // while a segment that does not parse as an integer does not match.
                composable(
                    "desktop_widget_detail/{imageResId}",
                    arguments = listOf(navArgument("imageResId") { type = NavType.IntType }),
                ) {
                    DesktopWidgetDetailRoute(navController)(it)
                }
                // size is a required path segment and configId an optional query parameter. So
                // custom_widget_config/small matches with configId null, and
                // custom_widget_config/small?configId=abc carries abc.
                composable(
                    "custom_widget_config/{size}?configId={configId}",
                    arguments =
                        listOf(
                            navArgument("size") { type = NavType.StringType },
                            navArgument("configId") {
                                type = NavType.StringType
                                // A null default is accepted only on a nullable argument, so this
                                // flag must stay with defaultValue = null.
                                nullable = true
                                defaultValue = null
                            },
                        ),
                ) {
                    // The route arguments reach the screen through the entry's arguments, keyed "size"
                    // and "configId".
                    CustomWidgetConfigDestination(this@NavHost, context, billingService, isLoggedIn, navController)(it)
                }
                composable("favorite_driver_picker") {
                    FavoriteDriverPickerDestination(navController)(it)
                }
                composable("favorite_team_picker") {
                    FavoriteTeamPickerRoute(navController)(it)
                }
                composable(RootTab.News.route) {
                    NewsRoute(navController, loginService)(it)
                }
                // id has no declared type and so arrives as a string in the entry's arguments.
                composable("news_detail/{id}") {
                    NewsDetailRoute(navController, screenshotCaptureCoordinator)(it)
                }
                // isLoggedIn here is the value captured at construction, not re-read during
                // composition.
                composable("personal_center") {
                    PersonalCenterEntry(navController, loginService, billingService, cdkRedeemService, isLoggedIn)(it)
                }
                composable("widget_settings") {
                    WidgetSettingsEntry(navController)(it)
                }
                composable("more_settings") {
                    MoreSettingsEntry(navController, loginService, cdkRedeemService)(it)
                }
                composable("help_support") {
                    HelpSupportEntry(navController)(it)
                }
                composable("login") {
                    GridOneAppLoginRoute(loginService, billingService, navController)(it)
                }
                composable("about") {
                    GridOneAppAboutRoute(navController)(it)
                }
                composable("community") {
                    GridOneAppCommunityRoute(screenshotCaptureCoordinator, navController)(it)
                }
                composable("share_promotion") {
                    F1SharePromotionRoute(
                        screenshotCaptureCoordinator, cdkRedeemService, loginService, billingService, navController,
                    )(it)
                }
                composable("membership") {
                    MembershipRoute(billingService, cdkRedeemService, loginService, navController)(it)
                }
                composable("membership_info") {
                    MembershipInfoRoute(billingService, cdkRedeemService, loginService, navController)(it)
                }
                // Twelve required path segments in this exact order. Numeric values such as
                // latitude, round and startEpoch are untyped and held as strings. A value
                // containing a slash would split into extra segments and fail to match.
                composable(
                    "live_track_3d/{raceName}/{circuitId}/{circuitName}/{countryName}/{latitude}/{longitude}" +
                        "/{meetingId}/{round}/{sessionName}/{sessionType}/{startEpoch}/{endEpoch}",
                ) {
                    LiveTrack3DRoute(screenshotCaptureCoordinator, navController)(it)
                }
                composable("race_detail/{meetingId}/{sessionId}/{raceName}") {
                    RaceDetailRoute(navController)(it)
                }
                // Nine required segments. A caller must supply every one, in this order, or
                // navigation finds no matching destination.
                composable(
                    "session_results/{meetingId}/{sessionId}/{sessionName}/{raceName}/{round}" +
                        "/{circuitId}/{circuitName}/{countryName}/{countryCode}",
                ) {
                    SessionResultsRoute(navController)(it)
                }
                // Six required path segments plus two optional query parameters. When omitted,
                // circuitId and circuitName take their declared defaults, and their type is taken
                // from those defaults.
                composable(
                    "starting_grid/{meetingId}/{raceSessionId}/{raceName}/{round}" +
                        "/{countryName}/{countryCode}?circuitId={circuitId}&circuitName={circuitName}",
                    arguments =
                        listOf(
                            navArgument("circuitId") { defaultValue = "" },
                            navArgument("circuitName") { defaultValue = "" },
                        ),
                ) {
                    StartingGridRoute(navController)(it)
                }
                // Nine required segments. points, wins and teamColorHex are untyped, so they are
                // held as strings like the rest.
                composable(
                    "driver_detail/{driverId}/{driverName}/{driverCode}/{teamId}/{teamName}" +
                        "/{nationality}/{points}/{wins}/{teamColorHex}",
                ) {
                    DriverStandingDetailRoute(navController)(it)
                }
                // Six required segments. The team values travel in the route itself rather than
                // being looked up by teamId here.
                composable(
                    "constructor_detail/{teamId}/{teamName}/{nationality}/{points}/{wins}/{teamColorHex}",
                ) {
                    // The constructor detail uses StandingDetailRoute, a different screen from the
                    // DriverStandingDetailRoute registered for drivers.
                    StandingDetailRoute(navController)(it)
                }
            }
        }
    }
}
