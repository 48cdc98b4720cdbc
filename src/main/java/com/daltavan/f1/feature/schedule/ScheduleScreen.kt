/*
 * Hosts the Schedule tab: it gathers schedule, live-timing, login and membership state, ticks a
 * clock once a second, and hands all of it to ScheduleModeContent, which renders the chosen mode
 * beneath ScheduleTopBar. From here the featured race drives the track outline load in
 * ScheduleViewModel and whether the live-timing banner is offered. FloatingLiveTimingBanner picks
 * the running or else the next session at now, builds its scrolling title through
 * PaddockBannerRules, and wiggles each time the shake trigger changes to a positive value.
 */
package com.daltavan.f1.feature.schedule

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltavan.f1.R
import com.daltavan.f1.auth.LoginService
import com.daltavan.f1.billing.BillingService
import com.daltavan.f1.data.remote.TrackOutlineRow
import com.daltavan.f1.data.repository.RaceSummary
import com.daltavan.f1.design.CircuitHeroTheme
import com.daltavan.f1.design.DesignAssets
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.design.FadingTopGlass
import com.daltavan.f1.design.rememberFadingTopGlassActive
import com.daltavan.f1.feature.livetiming.LiveTimingInitialContext
import com.daltavan.f1.feature.livetiming.LiveTimingUiState
import com.daltavan.f1.feature.livetiming.LiveTimingViewModel
import com.daltavan.f1.ui.theme.GridOneTypography
import com.daltavan.f1.util.GridOneDateFormatter
import com.daltavan.f1.util.GridOneLocale
import com.daltavan.f1.util.GridOnePreferences
import com.daltavan.f1.util.RaceTrackPresentation
import com.daltavan.f1.util.TrackArtworkDisplay
import com.daltavan.f1.util.TrackOutlineLoadState
import com.daltavan.f1.util.resolvedTrackArtworkDisplay
import dev.chrisbanes.haze.HazeState
import kotlinx.coroutines.delay
import java.time.Duration
import java.time.Instant

/**
 * Schedule tab: the featured race with its countdown and the remaining rounds (Upcoming), or the
 * finished races with their podiums (Finished), plus the live-timing banner.
 */
@Composable
fun ScheduleScreen(
    onRaceClick: (RaceSummary) -> Unit,
    onSharePromotionClick: () -> Unit,
    onMembershipClick: () -> Unit,
    onOpenLiveTrack3D: (LiveTimingInitialContext) -> Unit,
    onLoginClick: () -> Unit,
    onProfileClick: () -> Unit,
    billingService: BillingService,
    loginService: LoginService,
    liveTimingBannerShakeTrigger: Long,
) {
    val context = LocalContext.current
    // Both view models come from viewModel(), so they outlive recomposition. The live-timing one
    // is also passed down to the content.
    val viewModel: ScheduleViewModel = viewModel()
    val liveTimingViewModel: LiveTimingViewModel = viewModel()
    // Kept as a State rather than delegated: its value is read several times below, and the State
    // itself is passed on.
    val uiState = viewModel.uiState.collectAsState()
    val liveTimingState by liveTimingViewModel.uiState.collectAsState()
    val loginState by loginService.loginState.collectAsState()
    val memberState by billingService.memberState.collectAsState()
    // Re-read whenever login or member state changes; the preferences hold the gate.
    val isMember = remember(loginState, memberState) { GridOnePreferences.hasActiveMemberAccess(context) }
    // A single clock in state, advanced by the loop below. Session picks and countdowns that read
    // it move on their own, without new data arriving.
    val now = remember { mutableStateOf(Instant.now()) }
    // Keyed on Unit, so the loop starts once and is cancelled when the screen leaves composition.
    // delay suspends rather than blocking the thread.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000L)
            now.value = Instant.now()
        }
    }
    // The flow is remembered so it is not rebuilt on each recomposition. The synchronous read
    // supplies the first value before the flow emits.
    val trackPresentation = remember { GridOnePreferences.raceTrackPresentationFlow(context) }
        .collectAsState(initial = GridOnePreferences.raceTrackPresentation(context))
    // The grant result is ignored here; the launcher is only handed on to the content.
    val notificationPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Separate list states keep each mode's scroll position when switching between them.
    val upcomingListState = rememberLazyListState()
    val pastListState = rememberLazyListState()
    val navigationHazeState = remember { HazeState() }
    val bannerHazeState = remember { HazeState() }
    val displayMode = uiState.value.displayMode
    // The glass follows whichever list is visible, so switching modes re-checks it against that
    // list's scroll.
    val showNavigationBackground by rememberFadingTopGlassActive(
        if (displayMode == ScheduleDisplayMode.Upcoming) upcomingListState else pastListState,
    )
    val featuredRace = uiState.value.featuredRace
    val featuredCircuitId = featuredRace?.circuitId
    // Re-runs when the featured circuit or the presentation changes, including a change to a null
    // circuit id. The flag tells the view model whether 3D is the chosen presentation.
    LaunchedEffect(featuredCircuitId, trackPresentation.value) {
        viewModel.updateFeaturedTrackOutline(featuredCircuitId, trackPresentation.value == RaceTrackPresentation.ThreeD)
    }
    // Connecting and Negotiating count as running, so the banner shows its running state as soon
    // as a connection starts.
    val isLiveTimingRunning = liveTimingState is LiveTimingUiState.Connected ||
        liveTimingState is LiveTimingUiState.Connecting ||
        liveTimingState is LiveTimingUiState.Negotiating
    // The banner is for a session to time: one in progress or still to come this weekend.
    val showLiveTimingBanner = featuredRace != null && liveTimingInitialContext(featuredRace, now.value) != null

    // The content is drawn first and the top bar last, so the bar overlays the scrolling lists.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        ScheduleModeContent(
            showLiveTimingBanner = showLiveTimingBanner,
            featuredRace = featuredRace,
            now = now,
            bannerHazeState = bannerHazeState,
            isLiveTimingRunning = isLiveTimingRunning,
            liveTimingBannerShakeTrigger = liveTimingBannerShakeTrigger,
            isLoggedIn = loginState.isLoggedIn,
            onLoginClick = onLoginClick,
            isMember = isMember,
            onMembershipClick = onMembershipClick,
            liveTimingViewModel = liveTimingViewModel,
            context = context,
            notificationPermissionLauncher = notificationPermissionLauncher,
            onOpenLiveTrack3D = onOpenLiveTrack3D,
            navigationHazeState = navigationHazeState,
            showNavigationBackground = showNavigationBackground,
            upcomingListState = upcomingListState,
            trackPresentation = trackPresentation,
            featuredTrackOutline = uiState.value.featuredTrackOutline,
            featuredTrackLoadState = uiState.value.featuredTrackLoadState,
            onRaceClick = onRaceClick,
            uiState = uiState,
            onSharePromotionClick = onSharePromotionClick,
            pastListState = pastListState,
        ).Render(displayMode)
        // Mode changes go straight to the view model, and the new displayMode comes back through
        // uiState.
        ScheduleTopBar(
            mode = displayMode,
            fading = showNavigationBackground,
            hazeState = navigationHazeState,
            onSelectMode = viewModel::setMode,
            onProfileClick = onProfileClick,
        )
    }
}

/**
 * The floating banner above the tab bar: the session title scrolls, a tap starts or stops live
 * timing, the action opens the live track. A new shake trigger wiggles it.
 */
@Composable
internal fun FloatingLiveTimingBanner(
    race: RaceSummary,
    now: Instant,
    isRunning: Boolean,
    shakeTrigger: Long,
    hazeState: HazeState,
    onClick: () -> Unit,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val localeKey = GridOneLocale.currentBackendLocaleKey(context)
    // The same session pick as the live-timing context. session, and so sessionName, is null when
    // no session is running or ahead.
    val active = race.activeSession(now)
    val session = active ?: race.nextSession(now)
    val sessionName = session?.let {
        F1EntityCatalog.sessionDisplayName(it.sessionName, it.sessionType, localeKey, it.sessionName.orEmpty())
    }
    // The running flag is passed along, so the rules can mark an active session with the ongoing
    // label.
    val title = PaddockBannerRules.resolveMarqueeTitle(
        raceTitle(race, localeKey),
        sessionName,
        active != null,
        stringResource(R.string.live_timing_ongoing_label),
    )
    // A horizontal offset in dp around the centre, remembered so it persists across
    // recompositions.
    val shake = remember { Animatable(0f) }
    LaunchedEffect(shakeTrigger) {
        // A trigger of zero or less never shakes, so the initial value does not wiggle the banner
        // when it first appears.
        if (shakeTrigger <= 0L) return@LaunchedEffect
        // Five 60 ms steps, about 300 ms in all, ending at 0 so the banner comes to rest centred.
        // A new trigger during a shake cancels this run and restarts from the current offset.
        listOf(-6f, 6f, -4f, 4f, 0f).forEach { shake.animateTo(it, tween(60)) }
    }
    BoxWithConstraints(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The width comes from the screen width in the configuration, not from the
        // BoxWithConstraints constraints.
        val width = PaddockBannerRules.resolveBannerWidth(LocalConfiguration.current.screenWidthDp.dp)
        // graphicsLayer moves the banner by the shake offset without remeasuring it, converting dp
        // to pixels inside the layer block.
        Row(
            modifier = Modifier
                .width(width)
                .height(PaddockBannerRules.bannerHeight)
                .graphicsLayer { translationX = shake.value.dp.toPx() }
                .clip(RoundedCornerShape(25.dp))
                .background(Color(0xE61C1C22))
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Green while live timing is running, red otherwise.
            Box(Modifier.size(8.dp).clip(CircleShape).background(if (isRunning) Color(0xFF35D07F) else Color(0xFFE10600)))
            Text(
                text = title,
                color = Color.White,
                fontSize = 13.sp,
                maxLines = 1,
                modifier = Modifier.weight(1f).padding(horizontal = 10.dp).basicMarquee(),
            )
            // The label switches between stop and the live-timing title with isRunning. A tap here
            // goes to the row's onClick.
            Text(
                text = stringResource(if (isRunning) R.string.live_timing_living_stop else R.string.live_timing_title),
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // This pill's own clickable takes taps on it, so onAction fires there instead of the
            // row's onClick.
            Text(
                text = stringResource(R.string.schedule_live_track_action),
                color = Color.Black,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .padding(start = 10.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White)
                    .clickable(onClick = onAction)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
    }
}
