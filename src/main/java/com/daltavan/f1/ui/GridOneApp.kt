/*
 * Builds the app root in layers inside one black Box. Until the agreement is given, only the
 * agreement overlay is shown. After that come the Scaffold with the nav host, then the launch
 * splash, then the onboarding guide, and each later layer is drawn over the earlier ones.
 * Favourites, login, membership and subscription flows are collected as Compose state. The
 * agreement and onboarding flags start from stored preferences and are written both to preferences
 * and to state when the user finishes each step. One nav controller is shared by the tab bar, the
 * nav host content, the deep-link effect and the 3D live-track effect.
 */
package com.daltavan.f1.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.daltavan.f1.R
import com.daltavan.f1.WidgetDeepLinkRouter
import com.daltavan.f1.auth.LoginService
import com.daltavan.f1.billing.BillingService
import com.daltavan.f1.billing.CdkRedeemService
import com.daltavan.f1.feature.livetiming.LiveTimingInitialContext
import com.daltavan.f1.feature.onboarding.OnboardingGuideOverlay
import com.daltavan.f1.feature.onboarding.shouldShowOnboarding
import com.daltavan.f1.feature.standings.StandingsMode
import com.daltavan.f1.feature.widgets.WidgetFavoriteStore
import com.daltavan.f1.screenshot.ScreenshotCaptureCoordinator
import com.daltavan.f1.ui.theme.GridOneColors
import com.daltavan.f1.util.GridOnePreferences
import dev.chrisbanes.haze.HazeState
import kotlinx.coroutines.flow.first

/**
 * The app's root: the first-launch privacy agreement, the launch splash, onboarding, and the
 * Scaffold with the floating tab bar over the nav graph.
 */
@Composable
fun GridOneApp(
    billingService: BillingService,
    cdkRedeemService: CdkRedeemService,
    loginService: LoginService,
    liveTimingShakeSignal: Long,
    openLiveTrack3DSignal: Pair<Long, LiveTimingInitialContext>?,
    screenshotCaptureCoordinator: ScreenshotCaptureCoordinator,
    onDeferredStartupReady: () -> Unit,
    onRequestExactAlarm: () -> Unit,
) {
    val context = LocalContext.current
    val navController = rememberNavController()
    // One HazeState instance is handed to both the tab bar and the nav host content, so the two
    // work on the same object.
    val tabBarHazeState = remember { HazeState() }
    // The nav host content gets the whole state object and the tab bar gets only its current
    // value, so the bar follows whatever value that state holds.
    val standingsModeState = remember { mutableStateOf(StandingsMode.Drivers) }
    // A store seeds the shared favourite flows from disk and keeps them updated.
    remember(context) { WidgetFavoriteStore(context) }
    // Each collectAsState recomposes this function on every emission of its flow.
    val favoriteDriverId by WidgetFavoriteStore.favoriteDriverId.collectAsState()
    val favoriteTeamId by WidgetFavoriteStore.favoriteTeamId.collectAsState()
    val loginState by loginService.loginState.collectAsState()
    val memberState by billingService.memberState.collectAsState()
    val subscriptionState by billingService.subscriptionState.collectAsState()

    // Read once from preferences. onAgree writes the preference before flipping this, so a later
    // re-read agrees with it.
    var privacyAgreed by remember { mutableStateOf(GridOnePreferences.isPrivacyAgreed(context)) }
    // Saveable, so the splash does not play again after the activity is recreated, such as on a
    // rotation. A fresh launch starts it at false.
    var launchSplashFinished by rememberSaveable { mutableStateOf(false) }
    var onboardingCompleted by remember { mutableStateOf(GridOnePreferences.isOnboardingCompleted(context)) }

    // Deferred startup runs once the agreement is given; on later launches, straight away.
    LaunchedEffect(Unit) {
        // The Unit key means privacyAgreed is read only when this composition starts. When it is
        // false, onAgree makes the call instead, so within one composition only one of the two
        // paths fires.
        if (privacyAgreed) onDeferredStartupReady()
    }
    // Both wait for the nav graph: the NavHost sets it when the Scaffold lays out its content.
    LaunchedEffect(navController) {
        // first() suspends until the back stack emits its first entry. Only after that are
        // deep-link requests collected and turned into navigation.
        navController.currentBackStackEntryFlow.first()
        WidgetDeepLinkRouter.requests.collect(WidgetDeepLinkCollector(navController, context))
    }
    LaunchedEffect(openLiveTrack3DSignal) {
        // The whole pair is the key, so a new first value with the same context still restarts the
        // effect and navigates again. A null pair returns at once.
        val (_, liveContext) = openLiveTrack3DSignal ?: return@LaunchedEffect
        navController.currentBackStackEntryFlow.first()
        // launchSingleTop stops a second copy of the same route from being stacked when it is
        // already on top.
        navController.navigate(liveTrack3DRoute(liveContext)) { launchSingleTop = true }
    }

    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
    // indexOfFirst gives -1 for any route that is not a root tab, and also for a null route before
    // the graph is set. For example, on a live_track_3d route it gives -1, so the bar is hidden.
    val selectedIndex = rootTabs.indexOfFirst { it.route == currentRoute }
    val showBottomBar = selectedIndex >= 0

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Until the agreement is given nothing else is composed, so no screen loads data.
        if (!privacyAgreed) {
            // onAgree works in this order: it saves the preference, then flips state so the else
            // branch composes, then starts deferred startup and asks for the exact-alarm
            // permission.
            PrivacyAgreementOverlay(
                onAgree = {
                    GridOnePreferences.setPrivacyAgreed(context)
                    privacyAgreed = true
                    onDeferredStartupReady()
                    onRequestExactAlarm()
                },
            )
        } else {
            // The bar floats over the content: the NavHost ignores the Scaffold's padding, and
            // each tab leaves room below itself with floatingTabBarBottomContentPadding.
            Scaffold(
                containerColor = Color.Black,
                bottomBar = {
                    if (showBottomBar) {
                        // This is reached only when selectedIndex is 0 or more, so the bar always
                        // receives a valid tab index.
                        FloatingTabBar(
                            navController = navController,
                            hazeState = tabBarHazeState,
                            mode = standingsModeState.value,
                            selectedIndex = selectedIndex,
                            memberState = memberState,
                            subscriptionState = subscriptionState,
                        )
                    }
                },
            ) { paddingValues ->
                GridOneAppNavHostContent(
                    showBottomBar = showBottomBar,
                    tabBarHazeState = tabBarHazeState,
                    navController = navController,
                    billingService = billingService,
                    loginService = loginService,
                    liveTimingBannerShakeTrigger = liveTimingShakeSignal,
                    context = context,
                    isLoggedIn = loginState.isLoggedIn,
                    screenshotCaptureCoordinator = screenshotCaptureCoordinator,
                    cdkRedeemService = cdkRedeemService,
                    standingsModeState = standingsModeState,
                )(paddingValues)
            }

            // The Scaffold is composed before this overlay and sits underneath it, so the tabs can
            // already load while the splash covers them.
            if (!launchSplashFinished) {
                LaunchSplashOverlay(onFinished = { launchSplashFinished = true })
            }
            // The splash flag is passed in, so the onboarding decision can depend on whether the
            // splash has ended. Because this comes last in the Box, the guide draws above
            // everything else.
            if (
                shouldShowOnboarding(
                    launchSplashFinished = launchSplashFinished,
                    onboardingCompleted = onboardingCompleted,
                    driverSet = favoriteDriverId != null,
                    teamSet = favoriteTeamId != null,
                )
            ) {
                // onFinished saves the preference first and then clears the state, so the guide
                // stays gone on later launches too.
                OnboardingGuideOverlay(
                    onFinished = {
                        GridOnePreferences.setOnboardingCompleted(context)
                        onboardingCompleted = true
                    },
                )
            }
        }
    }
}

/** First-launch agreement: nothing else starts until it is given. */
@Composable
private fun PrivacyAgreementOverlay(onAgree: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black).padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(
                text = stringResource(R.string.privacy_agreement_title),
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = stringResource(R.string.privacy_agreement_message),
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 14.sp,
            )
            // onAgree is passed straight through, so its whole sequence runs on a single tap.
            Button(
                onClick = onAgree,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = GridOneColors.primary),
            ) {
                Text(text = stringResource(R.string.privacy_agreement_agree), color = Color.White)
            }
        }
    }
}
