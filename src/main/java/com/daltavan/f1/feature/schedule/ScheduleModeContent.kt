/*
 * Renders the two schedule tabs from state and callbacks held in the constructor, and a single
 * entry point picks the tab by mode. The upcoming tab can also show a floating live-timing banner,
 * while the finished tab never does. Each tab puts a circuit-themed lighting background under a
 * lazy list. The list's first item is a featured race, and the other rows come from the UI state's
 * race lists with their first entry dropped. Both banner taps check login and then membership
 * before they start or stop live timing or open the 3D track view.
 */
package com.daltavan.f1.feature.schedule

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.core.content.ContextCompat
import com.daltavan.f1.data.remote.TrackOutlineRow
import com.daltavan.f1.data.repository.RaceSummary
import com.daltavan.f1.design.CircuitHeroTheme
import com.daltavan.f1.design.CircuitLightingBackground
import com.daltavan.f1.design.fadingTopGlassSource
import com.daltavan.f1.feature.livetiming.LiveTimingInitialContext
import com.daltavan.f1.feature.livetiming.LiveTimingViewModel
import com.daltavan.f1.ui.floatingTabBarBottomContentPadding
import com.daltavan.f1.util.RaceTrackPresentation
import com.daltavan.f1.util.TrackOutlineLoadState
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.haze
import java.time.Instant
import java.time.ZoneId

/**
 * Holds every value and callback the tabs need, so Render takes only the mode. Plain values stay
 * fixed for this instance, while `now`, `trackPresentation` and `uiState` are read through their
 * State wrappers during composition.
 */
internal class ScheduleModeContent(
    private val showLiveTimingBanner: Boolean,
    private val featuredRace: RaceSummary?,
    private val now: MutableState<Instant>,
    private val bannerHazeState: HazeState,
    private val isLiveTimingRunning: Boolean,
    private val liveTimingBannerShakeTrigger: Long,
    private val isLoggedIn: Boolean,
    private val onLoginClick: () -> Unit,
    private val isMember: Boolean,
    private val onMembershipClick: () -> Unit,
    private val liveTimingViewModel: LiveTimingViewModel,
    private val context: Context,
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val onOpenLiveTrack3D: (LiveTimingInitialContext) -> Unit,
    private val navigationHazeState: HazeState,
    private val showNavigationBackground: Boolean,
    private val upcomingListState: LazyListState,
    private val trackPresentation: State<RaceTrackPresentation>,
    private val featuredTrackOutline: TrackOutlineRow?,
    private val featuredTrackLoadState: TrackOutlineLoadState,
    private val onRaceClick: (RaceSummary) -> Unit,
    private val uiState: State<ScheduleUiState>,
    private val onSharePromotionClick: () -> Unit,
    private val pastListState: LazyListState
) {
    @Composable
    fun Render(mode: ScheduleDisplayMode) {
        // The when covers every ScheduleDisplayMode, so a new mode will not compile until it is
        // handled here.
        when (mode) {
            ScheduleDisplayMode.Upcoming -> UpcomingContent()
            ScheduleDisplayMode.Finished -> FinishedContent()
        }
    }

    @Composable
    private fun UpcomingContent() {
        // The banner race is the featured race only while the banner flag is on. If the flag is
        // off or there is no featured race, no banner is drawn and the list padding reserves no
        // room for it.
        val bannerRaceSummary = if (showLiveTimingBanner) featuredRace else null
        val scheduleNow = now.value
        // The year comes from the device's default time zone. For example, an instant that falls
        // in 2026 local time gives 2026, which is below 2027, so the share banner and the season
        // preview items are added.
        val isPreSeasonSchedule = scheduleNow.atZone(ZoneId.systemDefault()).year < 2027
        val density = LocalDensity.current
        // The navigation-bar inset is read in pixels and turned into Dp through the current
        // density, because the padding and offset below are computed in Dp.
        val navigationBottomPadding: Dp = with(density) {
            WindowInsets.navigationBars.getBottom(density).toDp()
        }
        // The bottom padding depends on whether a banner is shown, so the last rows can scroll
        // clear of the floating banner and the tab bar.
        val upcomingListBottomPadding = PaddockBannerRules.resolveUpcomingListBottomPadding(
            navigationBottomPadding,
            bannerRaceSummary != null,
            floatingTabBarBottomContentPadding()
        )
        // The banner is lifted by an offset taken from the same inset, which keeps it above the
        // system navigation bar.
        val bannerBottomOffset = PaddockBannerRules.resolveBannerBottomOffset(navigationBottomPadding)

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
        ) {
            // This inner box is the haze source for bannerHazeState. The banner is drawn outside
            // it as a sibling, so the banner blurs the background and list behind it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .haze(bannerHazeState)
            ) {
                // The background's last argument is true only when the UI state's display mode is
                // Upcoming.
                if (featuredRace != null) {
                    CircuitLightingBackground(
                        CircuitHeroTheme.resolve(
                            featuredRace.circuitId,
                            featuredRace.circuitName,
                            featuredRace.raceName,
                            featuredRace.countryName
                        ),
                        Modifier.fillMaxSize(),
                        uiState.value.displayMode == ScheduleDisplayMode.Upcoming
                    )
                }
                // The list also feeds the navigation haze. Its scroll position lives in
                // upcomingListState, which is separate from pastListState, so each tab keeps its
                // own position.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .fadingTopGlassSource(
                            navigationHazeState,
                            showNavigationBackground
                        ),
                    state = upcomingListState,
                    contentPadding = PaddingValues(
                        bottom = upcomingListBottomPadding
                    )
                ) {
                    // This header item is always emitted, even when featuredRace is null.
                    item {
                        with(FeaturedRaceHeaderItem(
                            featuredRace,
                            isPreSeasonSchedule,
                            density,
                            featuredTrackOutline,
                            featuredTrackLoadState,
                            onRaceClick,
                            now,
                            trackPresentation
                        )) { Content() }
                    }
                    // drop(1) leaves out the first upcoming race. With zero or one upcoming race,
                    // remainingRaces is empty, so neither the section header nor any rows are
                    // emitted.
                    val remainingRaces = uiState.value.upcomingRaces.drop(1)
                    if (remainingRaces.isNotEmpty()) {
                        item { UpcomingRacesHeader() }
                    }
                    // Rows are keyed by race id, so ids must be unique within the list, because
                    // LazyColumn rejects duplicate keys.
                    items(
                        count = remainingRaces.size,
                        key = { index -> remainingRaces[index].id }
                    ) { index ->
                        with(UpcomingRaceItemContent(remainingRaces, remainingRaces, onRaceClick)) { Content(index) }
                    }
                    // The share banner needs a featured race, further races or the pre-season
                    // preview. Its fixed key keeps the item's identity stable as rows above it
                    // change.
                    if (featuredRace != null || remainingRaces.isNotEmpty() || isPreSeasonSchedule) {
                        item(key = "upcomingScheduleShareBanner") {
                            with(SharePromotionBannerItem(onSharePromotionClick)) { Content() }
                        }
                    }
                    // The 2027 preview is appended after the share banner only while the local
                    // year is below 2027.
                    if (isPreSeasonSchedule) {
                        item(key = "season2027SchedulePreview") {
                            Season2027Preview()
                        }
                    }
                }
            }
            // The banner is drawn last in the outer box, so it sits above the list at the bottom
            // edge.
            if (bannerRaceSummary != null) {
                // The banner shows the time read here. The tap lambdas pass the `now` state
                // itself, so they read the time when the tap happens.
                val resolvedNow = now.value
                FloatingLiveTimingBanner(
                    bannerRaceSummary,
                    resolvedNow,
                    isLiveTimingRunning,
                    liveTimingBannerShakeTrigger,
                    bannerHazeState,
                    {
                        // A tap on the banner body goes through the login and membership checks,
                        // then toggles live timing.
                        onLiveTimingBannerClick(
                            isLoggedIn,
                            onLoginClick,
                            isMember,
                            onMembershipClick,
                            isLiveTimingRunning,
                            liveTimingViewModel,
                            context,
                            notificationPermissionLauncher,
                            bannerRaceSummary,
                            now
                        )
                    },
                    {
                        // The banner's action uses the same checks but opens the 3D track view
                        // instead of toggling live timing.
                        onLiveTimingBannerAction(
                            isLoggedIn,
                            onLoginClick,
                            isMember,
                            onMembershipClick,
                            bannerRaceSummary,
                            onOpenLiveTrack3D,
                            now
                        )
                    },
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = bannerBottomOffset)
                )
            }
        }
    }

    /**
     * Lays out like the upcoming tab but without a banner: the first past race drives the
     * background and header, and the rest become rows.
     */
    @Composable
    private fun FinishedContent() {
        // firstOrNull gives null when there are no past races. The background is then skipped, but
        // the header item still receives null.
        val featuredPastRace = uiState.value.pastRaces.firstOrNull()
        val density = LocalDensity.current
        // Only the Float value of this status-bar inset in Dp is passed to the header item.
        val statusBarTopPadding: Dp = with(density) {
            WindowInsets.statusBars.getTop(density).toDp()
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
        ) {
            if (featuredPastRace != null) {
                CircuitLightingBackground(
                    CircuitHeroTheme.resolve(
                        featuredPastRace.circuitId,
                        featuredPastRace.circuitName,
                        featuredPastRace.raceName,
                        featuredPastRace.countryName
                    ),
                    Modifier.fillMaxSize(),
                    uiState.value.displayMode == ScheduleDisplayMode.Finished
                )
            }
            // The bottom padding is only the tab-bar padding, because this tab has no floating
            // banner.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .fadingTopGlassSource(
                        navigationHazeState,
                        showNavigationBackground
                    ),
                state = pastListState,
                contentPadding = PaddingValues(
                    bottom = floatingTabBarBottomContentPadding()
                )
            ) {
                item {
                    with(FirstPastRaceItem(
                        featuredPastRace,
                        statusBarTopPadding.value,
                        onRaceClick,
                        uiState
                    )) { Content() }
                }
                // As in the upcoming list, drop(1) leaves out the race shown in the header, and
                // rows are keyed by id.
                val remainingPastRaces = uiState.value.pastRaces.drop(1)
                // PastRaceItemContent is called as a function value with the item scope and index,
                // unlike the upcoming rows, which use a with-block.
                items(
                    count = remainingPastRaces.size,
                    key = { index -> remainingPastRaces[index].id }
                ) { index ->
                    PastRaceItemContent(remainingPastRaces, remainingPastRaces, onRaceClick)(this, index)
                }
            }
        }
    }

    // Login and membership come first; starting live timing asks for notification permission on Android 13+.
    private fun onLiveTimingBannerClick(
        isLoggedIn: Boolean,
        onLoginClick: () -> Unit,
        isMember: Boolean,
        onMembershipClick: () -> Unit,
        isLiveTimingRunning: Boolean,
        liveTimingViewModel: LiveTimingViewModel,
        context: Context,
        notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
        raceSummary: RaceSummary,
        now: MutableState<Instant>
    ) {
        // The first true branch wins. A logged-out user is always sent to login, and a non-member
        // to membership, before live timing is touched.
        when {
            !isLoggedIn -> onLoginClick()
            !isMember -> onMembershipClick()
            // A running session is stopped without any permission check.
            isLiveTimingRunning -> liveTimingViewModel.stop()
            // On API 33 and up, any result other than 0 (PackageManager.PERMISSION_GRANTED) starts
            // the permission request instead. That tap does not start live timing; the launcher's
            // own callback handles the result.
            Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) != 0 -> {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }

            else -> liveTimingViewModel.start(liveTimingInitialContext(raceSummary, now.value))
        }
    }

    /**
     * Checks login and then membership, then opens the 3D track view for the banner race, whether
     * or not live timing is running.
     */
    private fun onLiveTimingBannerAction(
        isLoggedIn: Boolean,
        onLoginClick: () -> Unit,
        isMember: Boolean,
        onMembershipClick: () -> Unit,
        raceSummary: RaceSummary,
        onOpenLiveTrack3D: (LiveTimingInitialContext) -> Unit,
        now: MutableState<Instant>
    ) {
        when {
            !isLoggedIn -> onLoginClick()
            !isMember -> onMembershipClick()
            else -> {
                // If liveTimingInitialContext returns null for this race and time, the tap does
                // nothing.
                liveTimingInitialContext(raceSummary, now.value)?.let(onOpenLiveTrack3D)
            }
        }
    }
}
