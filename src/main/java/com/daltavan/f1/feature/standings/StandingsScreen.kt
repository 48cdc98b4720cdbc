package com.daltavan.f1.feature.standings

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltavan.f1.auth.LoginService
import com.daltavan.f1.auth.LoginState
import com.daltavan.f1.billing.BillingService
import com.daltavan.f1.data.repository.ConstructorStanding
import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.design.PullRefreshLottieIndicator
import com.daltavan.f1.design.fadingTopGlassSource
import com.daltavan.f1.design.rememberFadingTopGlassActive
import com.daltavan.f1.feature.more.AvatarLocalStore
import com.daltavan.f1.ui.floatingTabBarBottomContentPadding
import dev.chrisbanes.haze.HazeState

@Composable
fun StandingsScreen(
    onDriverClick: (DriverStanding) -> Unit = {},
    onConstructorClick: (ConstructorStanding) -> Unit = {},
    onModeChange: (StandingsMode) -> Unit = {},
    onAvatarClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onTopAction: () -> Unit = {},
    billingService: BillingService? = null,
    loginService: LoginService? = null,
    model: StandingsViewModel = viewModel(),
) {
    val state by model.uiState.collectAsState()
    val context = LocalContext.current

    // Without a loginService, this falls back to a remembered null state, so isLoggedIn stays
    // false and avatarUrl stays null.
    val loginState = loginService?.loginState?.collectAsState()
        ?: remember { mutableStateOf<LoginState?>(null) }
    val isLoggedIn = loginState.value?.isLoggedIn == true
    val avatarUrl = loginState.value?.avatarUrl
    // Loaded synchronously so the first frame already shows any stored avatar.
    val localAvatarBitmap = remember { mutableStateOf(AvatarLocalStore.load(context)) }
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this reload runs once each time the screen enters composition, not on
        // recomposition.
        localAvatarBitmap.value = AvatarLocalStore.load(context)
    }

    // Refresh the profile and membership state whenever the user becomes logged in.
    LaunchedEffect(isLoggedIn) {
        // The effect restarts whenever isLoggedIn changes; on logout it does nothing. It also runs
        // on first composition if the user is already logged in.
        if (!isLoggedIn) return@LaunchedEffect
        loginService?.fetchProfile()
        billingService?.refreshMemberState()
    }

    val pullRefreshState = rememberPullRefreshState(
        refreshing = state.isRefreshing,
        onRefresh = { model.forceRefresh() },
    )

    // Each mode has its own list state, so switching modes keeps each list's scroll position.
    val driversListState = rememberLazyListState()
    val constructorsListState = rememberLazyListState()
    val driversFading by rememberFadingTopGlassActive(driversListState)
    val constructorsFading by rememberFadingTopGlassActive(constructorsListState)
    // The top glass background follows only the scroll of the list for the selected mode.
    val showNavigationBackground = when (state.selectedMode) {
        StandingsMode.Drivers -> driversFading
        StandingsMode.Constructors -> constructorsFading
    }
    val glassState = remember { HazeState() }

    // Pull-to-refresh sits on the outer box, so the gesture also works while the spinner is shown.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pullRefresh(pullRefreshState),
    ) {
        // The full-screen spinner shows only when nothing has loaded yet. Once either list has
        // data, reloads keep the old rows visible and rely on the pull indicator.
        if (state.isLoading && state.drivers.isEmpty() && state.constructors.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = Color.White.copy(alpha = 0.78f))
            }
        } else {
            // During the 220 ms fade, both lists are composed at once, which is why each uses its
            // own list state.
            Crossfade(
                targetState = state.selectedMode,
                animationSpec = tween(220, easing = FastOutSlowInEasing),
                label = "StandingsModeCrossfade",
            ) { mode ->
                when (mode) {
                    StandingsMode.Drivers -> {
                        LazyColumn(
                            state = driversListState,
                            modifier = Modifier
                                .fillMaxSize()
                                .fadingTopGlassSource(glassState, showNavigationBackground),
                            contentPadding = PaddingValues(bottom = floatingTabBarBottomContentPadding()),
                        ) {
                            item {
                                StandingsDriversHeader(
                                    state = state,
                                    onTeamClick = onConstructorClick,
                                    onDriverClick = onDriverClick,
                                )
                            }
                            // Keys must be unique; a duplicate driverId makes LazyColumn throw.
                            itemsIndexed(
                                items = state.drivers,
                                key = { _, standing -> standing.driverId },
                            ) { _, standing ->
                                DriverStandingRow(
                                    driver = standing,
                                    state = state,
                                    onDriverClick = onDriverClick,
                                )
                            }
                            // The empty placeholder comes after the header, so the header still
                            // shows with no rows.
                            if (state.drivers.isEmpty()) {
                                item { EmptyDriversItem() }
                            }
                        }
                    }
                    StandingsMode.Constructors -> {
                        LazyColumn(
                            state = constructorsListState,
                            modifier = Modifier
                                .fillMaxSize()
                                .fadingTopGlassSource(glassState, showNavigationBackground),
                            contentPadding = PaddingValues(bottom = floatingTabBarBottomContentPadding()),
                        ) {
                            item {
                                StandingsConstructorsHeader(
                                    state = state,
                                    onTeamClick = onConstructorClick,
                                    onDriverClick = onDriverClick,
                                )
                            }
                            // Keys must be unique; a duplicate teamId makes LazyColumn throw.
                            itemsIndexed(
                                items = state.constructors,
                                key = { _, standing -> standing.teamId },
                            ) { _, standing ->
                                ConstructorStandingRow(
                                    standing = standing,
                                    state = state,
                                    onConstructorClick = onConstructorClick,
                                )
                            }
                            if (state.constructors.isEmpty()) {
                                item { EmptyConstructorsItem() }
                            }
                        }
                    }
                }
            }
        }

        // Remembered so the overlay gets the same lambda until model or onModeChange changes. The
        // view model is updated before the caller is notified.
        val onModeSelected = remember(model, onModeChange) {
            { mode: StandingsMode ->
                model.setMode(mode)
                onModeChange(mode)
            }
        }
        StandingsTopOverlay(
            selectedMode = state.selectedMode,
            showNavigationBackground = showNavigationBackground,
            glassState = glassState,
            isLoggedIn = isLoggedIn,
            avatarUrl = avatarUrl,
            localAvatarBitmap = localAvatarBitmap.value,
            onTopAction = onTopAction,
            onSelectMode = onModeSelected,
        )

        // Declared last so the indicator draws above the lists and the top overlay.
        PullRefreshLottieIndicator(
            refreshing = state.isRefreshing,
            state = pullRefreshState,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 48.dp),
        )
    }
}
