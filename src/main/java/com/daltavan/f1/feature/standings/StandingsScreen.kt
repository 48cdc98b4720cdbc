/*
 * Renders the standings tab as a pull-to-refresh screen that crossfades between a driver list and
 * a constructor list. Each list is topped by a large hero card for the favourite entry, or else
 * the leading entry, and a floating glass header holds the mode switch and the avatar button.
 * StandingsScreen collects StandingsViewModel's uiState and passes it down, sends pull gestures to
 * forceRefresh, and sends mode taps to setMode before reporting them to the caller. Both lists
 * share one HazeState with the header, so the header glass blurs whichever list is visible. Each
 * list keeps its own LazyListState, so its scroll position survives mode switches. Hero cards sit
 * inside key blocks built from the values they show, so a changed favourite, season or card result
 * rebuilds them from scratch.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.key
import androidx.compose.ui.text.font.FontWeight
import com.daltavan.f1.data.repository.FavoriteConstructorDriverContribution
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.daltavan.f1.data.repository.standingsPointsText
import com.daltavan.f1.design.DriverCircularAvatarView
import com.daltavan.f1.ui.theme.GridOneFonts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.statusBars
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.zIndex
import com.daltavan.f1.design.DesignAssets
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.design.FluidLightingBackground
import com.daltavan.f1.design.TeamLightingTheme
import com.daltavan.f1.ui.theme.GridOneTypography
import com.daltavan.f1.util.GridOneLocale
import java.util.Locale
import android.graphics.Bitmap
import androidx.compose.foundation.layout.windowInsetsTopHeight
import com.daltavan.f1.design.FadingTopGlass
import com.daltavan.f1.design.TopBarAvatarButton
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.ui.res.stringResource
import com.daltavan.f1.R
import com.daltavan.f1.design.GlassSurface
import androidx.compose.foundation.layout.size
import com.daltavan.f1.design.TeamPalette
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Entry composable of the screen. Callbacks default to no-ops and both services are optional.
 * Without a LoginService the user is treated as logged out, and without a BillingService the
 * membership refresh is skipped. The view model comes from viewModel(), so it is scoped to the
 * surrounding ViewModelStoreOwner rather than to this composition.
 */
@Composable
fun StandingsScreen(
    onDriverClick: (DriverStanding) -> Unit = {},
    onConstructorClick: (ConstructorStanding) -> Unit = {},
    onModeChanged: (StandingsMode) -> Unit = {},
    onUpgradeClick: () -> Unit = {},
    onLoginClick: () -> Unit = {},
    onProfileClick: () -> Unit = {},
    billingService: BillingService? = null,
    loginService: LoginService? = null,
    model: StandingsViewModel = viewModel(),
) {
    // Each emission of uiState recomposes the screen. Every branch below reads this one snapshot,
    // so the mode, the lists and the hero are drawn from the same state.
    val state by model.uiState.collectAsState()
    val context = LocalContext.current

    // With no LoginService this falls back to a remembered state holding null, so both branches
    // yield a State of LoginState? and isLoggedIn evaluates to false.
    val loginState = loginService?.loginState?.collectAsState()
        ?: remember { mutableStateOf<LoginState?>(null) }
    // A null login state counts as logged out, because only an explicit true passes the
    // comparison.
    val isLoggedIn = loginState.value?.isLoggedIn == true
    val avatarUrl = loginState.value?.avatarUrl
    // The stored avatar is read synchronously on first composition, so the header can show it at
    // once. It is then read again in the effect below, which is keyed on Unit and so runs once
    // each time this screen enters composition. That second read picks up anything stored after
    // the initial read.
    val localAvatarBitmap = remember { mutableStateOf(AvatarLocalStore.load(context)) }
    LaunchedEffect(Unit) {
        localAvatarBitmap.value = AvatarLocalStore.load(context)
    }

    // Refresh the profile and membership state whenever the user becomes logged in.
    LaunchedEffect(isLoggedIn) {
        // The effect is keyed on isLoggedIn, so it restarts on every change. A switch to logged
        // out restarts it and returns here, so the fetches run only on entry while logged in or on
        // a false-to-true transition.
        if (!isLoggedIn) return@LaunchedEffect
        // Either call is skipped when its service was not supplied.
        loginService?.fetchProfile()
        billingService?.refreshMemberState()
    }

    // The indicator's refreshing flag mirrors state.isRefreshing, so it stays visible until the
    // view model clears that flag, not merely until forceRefresh returns.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = state.isRefreshing,
        onRefresh = { model.forceRefresh() },
    )

    // Each mode has its own list state, created outside the Crossfade. Switching modes and back
    // therefore restores the earlier scroll position instead of starting again at the hero.
    val driversListState = rememberLazyListState()
    val constructorsListState = rememberLazyListState()
    // Only the visible list's flag decides whether the header glass is shown; the other list's
    // flag is ignored while that list is off screen.
    val driversFading by rememberFadingTopGlassActive(driversListState)
    val constructorsFading by rememberFadingTopGlassActive(constructorsListState)
    val showNavigationBackground = when (state.selectedMode) {
        StandingsMode.Drivers -> driversFading
        StandingsMode.Constructors -> constructorsFading
    }
    // One HazeState links the visible list, registered as a source through fadingTopGlassSource,
    // to the FadingTopGlass in the overlay. remember keeps the same instance across
    // recompositions, so that link persists.
    val glassState = remember { HazeState() }

    // Children are stacked in declaration order: lists first, then the header overlay, then the
    // refresh indicator, so later ones draw over earlier ones. pullRefresh on this outer box
    // captures drags from whichever list is shown.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pullRefresh(pullRefreshState),
    ) {
        // The full-screen spinner appears only while loading with both lists empty. Once either
        // list has data, the lists stay on screen during later loads, and refreshes are shown by
        // the pull indicator instead.
        if (state.isLoading && state.drivers.isEmpty() && state.constructors.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = Color.White.copy(alpha = 0.78f))
            }
        } else {
            // During the 220 ms transition both the outgoing and the incoming list are composed.
            // The hero uses this: its lighting flag compares its own mode with state.selectedMode,
            // so the outgoing hero stops animating.
            Crossfade(
                targetState = state.selectedMode,
                animationSpec = tween(220, easing = FastOutSlowInEasing),
                label = "StandingsModeCrossfade",
            ) { mode ->
                when (mode) {
                    StandingsMode.Drivers -> {
                        // The list scrolls the hero together with the rows and reserves bottom
                        // padding for the floating tab bar, so the last row can scroll clear of
                        // it.
                        LazyColumn(
                            state = driversListState,
                            modifier = Modifier
                                .fillMaxSize()
                                .fadingTopGlassSource(glassState, showNavigationBackground),
                            contentPadding = PaddingValues(bottom = floatingTabBarBottomContentPadding()),
                        ) {
                            // The hero is the first item rather than a fixed header, so it scrolls
                            // away with the rows. The mode is passed explicitly because, during
                            // the crossfade, state.selectedMode may already name the other list.
                            item {
                                StandingsHero(state, StandingsMode.Drivers, onDriverClick, onConstructorClick)
                            }
                            // Rows are keyed by driverId, so Compose keeps per-row state across
                            // reorders; Compose rejects duplicate keys in one list, so driver ids
                            // must be unique. showDivider is true for every row but the last: with
                            // three drivers, indexes 0 and 1 draw it and index 2 does not.
                            itemsIndexed(
                                items = state.drivers,
                                key = { _, standing -> standing.driverId },
                            ) { index, standing ->
                                DriverStandingRow(
                                    standing = standing,
                                    showDivider = index < state.drivers.lastIndex,
                                    onClick = DriverRowClick(onDriverClick, standing),
                                )
                            }
                            // The empty placeholder comes after the hero item, so the hero still
                            // renders above it whenever the state holds a favourite driver.
                            if (state.drivers.isEmpty()) {
                                item(content = DriverStandingsEmptyItem)
                            }
                        }
                    }
                    // Mirrors the drivers branch with constructor data, keyed by teamId, so the
                    // same uniqueness and divider rules apply.
                    StandingsMode.Constructors -> {
                        LazyColumn(
                            state = constructorsListState,
                            modifier = Modifier
                                .fillMaxSize()
                                .fadingTopGlassSource(glassState, showNavigationBackground),
                            contentPadding = PaddingValues(bottom = floatingTabBarBottomContentPadding()),
                        ) {
                            item {
                                StandingsHero(state, StandingsMode.Constructors, onDriverClick, onConstructorClick)
                            }
                            itemsIndexed(
                                items = state.constructors,
                                key = { _, standing -> standing.teamId },
                            ) { index, standing ->
                                ConstructorStandingRow(
                                    standing = standing,
                                    showDivider = index < state.constructors.lastIndex,
                                    onClick = ConstructorRowClick(onConstructorClick, standing),
                                )
                            }
                            if (state.constructors.isEmpty()) {
                                item(content = ConstructorStandingsEmptyItem)
                            }
                        }
                    }
                }
            }
        }

        // remember, keyed on the model and the callback, gives the overlay a stable lambda across
        // recompositions. The view model is updated first, and the caller is told of the new mode
        // afterwards.
        val onModeSelected = remember(model, onModeChanged) {
            { mode: StandingsMode ->
                model.setMode(mode)
                onModeChanged(mode)
            }
        }
        // The overlay is declared after the Crossfade, so it draws above the lists. The avatar
        // opens the profile when logged in and the login flow otherwise. The glass backdrop shows
        // only while the visible list's fading flag is set.
        StandingsTopOverlay(
            mode = state.selectedMode,
            fadingEnabled = showNavigationBackground,
            hazeState = glassState,
            showAvatar = isLoggedIn,
            avatarUrl = avatarUrl,
            avatarBitmap = localAvatarBitmap.value,
            onAvatarClick = if (isLoggedIn) onProfileClick else onLoginClick,
            onModeSelected = onModeSelected,
        )

        // Placed 48 dp below the top of the box. It reads the same refreshing flag and pull state
        // as pullRefresh above, so drag distance and refresh status stay in step.
        PullRefreshLottieIndicator(
            refreshing = state.isRefreshing,
            state = pullRefreshState,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 48.dp),
        )
    }
}

/**
 * Generic list layout with a fixed order of slots. First come a top row, then a title with a count
 * or refreshing line, then a controls row. An optional error with a retry button follows, and
 * finally either the empty state or the caller's items. The fixed slots use string keys, so each
 * keeps its identity when the error or empty slot appears or disappears.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StandingsList(
    title: String,
    count: Int,
    refreshing: Boolean,
    error: String?,
    emptyText: String,
    onRetry: () -> Unit,
    topRow: @Composable () -> Unit = {},
    controlsRow: @Composable () -> Unit,
    content: LazyListScope.() -> Unit
) {
    // The 12 dp spacing applies between every item, including those added by content.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The top row slot is composed even when topRow is the default empty lambda.
        item(key = "top_row") {
            topRow()
        }

        item(key = "title") {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    text = title,
                    color = Color(0xFFFF1E1E),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                // While refreshing, this subtitle replaces the count. The count is whatever the
                // caller passes; it is not derived from the items content adds.
                Text(
                    text = if (refreshing) "Refreshing standings..." else "$count entries",
                    color = Color.White,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        item(key = "controls") {
            controlsRow()
        }

        // The error slot exists only for a non-null message, and an empty string still produces
        // it.
        if (error != null) {
            item(key = "error") {
                Text(
                    text = error,
                    color = Color(0xFFFFB4AB),
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
                // Retry only invokes onRetry. The error stays until the caller passes a null error
                // back in.
                TextButton(
                    onClick = onRetry,
                    modifier = Modifier.padding(horizontal = 16.dp)
                ) {
                    Text("Retry")
                }
            }
        }

        // The empty state needs both a zero count and no refresh in progress. With count 0 while
        // refreshing, content() runs instead, so a refresh does not show the empty message. A
        // non-zero count goes to content() whether or not a refresh is running.
        if (count == 0 && !refreshing) {
            item(key = "empty") {
                StandingsEmptyState(emptyText)
            }
        } else {
            content()
        }
    }
}

/**
 * Dimmed, start-aligned message for an empty list. Its 16 dp side padding matches the row inset.
 */
@Composable
internal fun StandingsEmptyState(text: String) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = text,
            color = Color.White.copy(alpha = 0.55f)
        )
    }
}

/**
 * Picks the hero for one mode and wraps it in a key block, so the whole hero is rebuilt whenever
 * the identity key changes. Rebuilding drops its remembered values, such as the fitted watermark
 * size. mode defaults to the selected mode, but the callers inside the Crossfade pass their own
 * list's mode.
 */
@Composable
internal fun StandingsHero(
    state: StandingsUiState,
    mode: StandingsMode = state.selectedMode,
    onDriverClick: (DriverStanding) -> Unit = {},
    onConstructorClick: (ConstructorStanding) -> Unit = {}
) {
    if (mode == StandingsMode.Drivers) {
        // A favourite driver takes precedence over the championship leader. Position and points in
        // the key follow the hero's own order: card first, then the chosen driver, then 0. For
        // example, when the card finishes loading, the last segment turns from true to false, so
        // the hero is recreated with the loaded values.
        val leadingDriver = state.favoriteDriver ?: state.leadingDriver
        // The hero is recreated whenever any of the shown driver values change.
        key(
            "${leadingDriver?.driverId ?: "none"}-${state.seasonYear}-" +
                "${state.favoriteDriverCard?.position ?: leadingDriver?.position ?: 0}-" +
                "${state.favoriteDriverCard?.points ?: leadingDriver?.points ?: 0}-" +
                "${state.favoriteDriverCard?.recentRaces?.size ?: 0}-" +
                "${state.isFavoriteDriverCardLoading}"
        ) {
            // Lighting is enabled only when this hero's mode is the selected one. The click lambda
            // is null when no driver was chosen, which disables the hero's clickable.
            DriverStandingsHero(
                state = state,
                fluidLightingEnabled = state.selectedMode == mode,
                onFavoriteDriverClick = leadingDriver?.let { driver -> { onDriverClick(driver) } }
            )
        }
    } else {
        // Constructors use the same precedence, favourite over leader. Their key comes from
        // constructorHeroIdentityKey, built from the chosen constructor, its card, the season and
        // the loading flag.
        val leadingConstructor = state.favoriteConstructor ?: state.leadingConstructor
        key(
            constructorHeroIdentityKey(
                leadingConstructor,
                state.favoriteConstructorCard,
                state.seasonYear,
                state.isFavoriteConstructorCardLoading
            )
        ) {
            // Arguments are positional: the state, the driver click used by the contribution
            // cards, the lighting flag (true only for the selected mode) and the hero click. The
            // hero click is null when no constructor was chosen.
            ConstructorStandingsHero(
                state,
                onDriverClick,
                state.selectedMode == mode,
                leadingConstructor?.let { constructor ->
                    { onConstructorClick(constructor) }
                }
            )
        }
    }
}

/**
 * Joins the given and family names with one space, after trimming each and dropping null or empty
 * parts. Given " X " and family "Y" yield "X Y", and two blank names yield "", which callers treat
 * as the cue to fall back.
 */
fun FavoriteConstructorDriverContribution.contributionDisplayName(): String =
    listOfNotNull(
        givenName,
        familyName,
    )
        .map(String::trim)
        .filter(String::isNotEmpty)
        .joinToString(" ")

/**
 * Builds a DriverStanding from a contribution alone. A missing position becomes 0, three further
 * numeric fields are fixed at 0, a null code becomes "", and a null team colour becomes "#000000".
 * Example: position null, code "ABC" and no names give position 0 and the name "ABC".
 */
fun FavoriteConstructorDriverContribution.toDriverStanding(
    teamId: String?,
    teamName: String,
    teamColorHex: String?,
): DriverStanding =
    DriverStanding(
        position ?: 0,
        points,
        0,
        0,
        0,
        driverId,
        code.orEmpty(),
        // Falls back to the driver code, then the id, when no usable name is present
        contributionDisplayName().ifBlank { code ?: driverId },
        null,
        teamId.orEmpty(),
        teamName,
        teamColorHex ?: "#000000",
    )

/**
 * Compact 140 dp card for one driver's share of the constructor's points. It shows an avatar, a
 * short name, the points, the percentage text and a bar filled to that percentage in the team
 * colour. The card is clickable only when onClick is supplied.
 */
@Composable
private fun ConstructorContributionCard(
    contribution: FavoriteConstructorDriverContribution,
    color: Color,
    teamName: String?,
    teamColorHex: String?,
    onClick: (() -> Unit)? = null
) {
    val displayName = contribution.contributionDisplayName()
    // The short label takes a non-blank code first, then a non-blank family name, then the display
    // name, then driverId. For example, code "" and family "Y" give "Y".
    val shortName = contribution.code?.takeIf { it.isNotBlank() }
        ?: contribution.familyName?.takeIf { it.isNotBlank() }
        ?: displayName.ifBlank { contribution.driverId }
    val pointsText = contribution.points.standingsPointsText()
    val percentageText = constructorContributionPercentText(contribution.percentage)
    // The percentage is read on a 0 to 100 scale and clamped to a 0..1 fraction for the bar: 62.5
    // gives 0.625, 130 gives 1.0 and -5 gives 0.0.
    val progress = (contribution.percentage / 100.0).coerceIn(0.0, 1.0).toFloat()
    Column(
        modifier = Modifier
            .width(140.dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The avatar's full name uses the same code-then-id fallback as toDriverStanding, so a
            // contribution without names still passes a non-blank label.
            DriverCircularAvatarView(
                driverId = contribution.driverId,
                code = contribution.code,
                fullName = displayName.ifBlank { contribution.code ?: contribution.driverId },
                teamName = teamName,
                fallbackHex = teamColorHex,
                size = 32.dp
            )
            Spacer(Modifier.width(8.dp))
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    shortName,
                    color = Color.White,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = GridOneFonts.montserrat,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.Bottom
                ) {
                    Text(
                        pointsText,
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = GridOneFonts.oswald,
                        maxLines = 1
                    )
                    Text(
                        "PTS",
                        color = Color.White.copy(alpha = .5f),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = GridOneFonts.montserrat,
                        maxLines = 1
                    )
                    // The weighted spacer pushes the percentage to the right edge of the card,
                    // after the points and the PTS label.
                    Spacer(Modifier.weight(1f))
                    Text(
                        percentageText,
                        color = color,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = GridOneFonts.oswald,
                        maxLines = 1
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // The outer box is the dim full-width track. The inner box is sized by
        // fillMaxWidth(progress), so at 0 it has no width and at 1 it covers the whole track.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = .1f))
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(progress)
                    .height(4.dp)
                    .clip(CircleShape)
                    .background(color)
            )
        }
    }
}

/**
 * Full-bleed hero for the favourite or leading driver. It layers team lighting, a faint two-line
 * name watermark sized to fit, a half-body portrait that fades out toward the bottom, and the
 * position and points. Values from favoriteDriverCard override the standing wherever both exist.
 * Nothing is drawn when neither a favourite nor a leader is set.
 */
@Composable
private fun DriverStandingsHero(
    state: StandingsUiState,
    fluidLightingEnabled: Boolean = true,
    onFavoriteDriverClick: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val favoriteDriver = state.favoriteDriver ?: state.leadingDriver
    if (favoriteDriver == null) return
    val card = state.favoriteDriverCard

    // The status bar height is added to the vertical offsets below, so the content starts beneath
    // the system bar while the lighting fills the area behind it.
    val statusBarTopPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val localeKey = GridOneLocale.currentBackendLocaleKey(context)
    // portraitRes may be null, in which case the portrait block below is skipped. The card's code
    // takes precedence over the standing's.
    val portraitRes = DesignAssets.driverHalfBodyResourceId(
        context = context,
        driverId = favoriteDriver.driverId,
        driverName = favoriteDriver.driverName,
        driverCode = card?.code ?: favoriteDriver.driverCode,
    )
    // 经中心化词典取显式双段名
    val driverNameParts = F1EntityCatalog.driverDisplayNameParts(
        tla = card?.code ?: favoriteDriver.driverCode,
        fullName = listOfNotNull(card?.givenName, card?.familyName).joinToString(" ").ifBlank {
            favoriteDriver.driverName
        },
        racingNumber = card?.permanentNumber?.toString(),
        fallback = favoriteDriver.driverName,
        localeKey = localeKey,
    )
    // heroTotalHeight adds the status bar inset to the fixed base height. For example, with a 24
    // dp inset the box is the base height plus 24 dp, and the portrait is shifted down by exactly
    // those 24 dp.
    val heroBaseHeight = STANDINGS_DRIVER_HERO_HEIGHT.dp
    val heroTotalHeight = statusBarTopPadding + heroBaseHeight
    // The lighting theme uses the same card-first fallbacks as the name, with the standing's team
    // hex as the final colour fallback.
    val theme = TeamLightingTheme.driver(
        driverId = favoriteDriver.driverId,
        driverName = listOfNotNull(card?.givenName, card?.familyName).joinToString(" ").ifBlank {
            favoriteDriver.driverName
        },
        driverCode = card?.code ?: favoriteDriver.driverCode,
        number = card?.permanentNumber,
        teamId = card?.constructorId ?: favoriteDriver.teamId,
        teamName = card?.constructorName ?: favoriteDriver.teamName,
        fallbackHex = favoriteDriver.teamColorHex,
    )

    // The whole hero is one tap target, enabled only when a click callback was provided. clip
    // keeps the large watermark and the portrait inside the box.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(heroTotalHeight)
            .clip(RectangleShape)
            .clickable(enabled = onFavoriteDriverClick != null) { onFavoriteDriverClick?.invoke() },
        contentAlignment = Alignment.TopStart,
    ) {
        // Lighting runs only while isVisible is true; StandingsHero sets it to false for the
        // outgoing hero during the mode crossfade.
        FluidLightingBackground(
            theme = theme,
            modifier = Modifier.fillMaxSize(),
            isVisible = fluidLightingEnabled,
        )

        // ── Top header fade ──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(statusBarTopPadding + 60.dp)
                .align(Alignment.TopCenter)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(Color.Black.copy(alpha = 0.35f), Color.Transparent),
                    ),
                ),
        )

        // ── Top alpha watermark name ──
        val isCjk = GridOneTypography.isCjk(driverNameParts.first) || GridOneTypography.isCjk(driverNameParts.second)
        // If either name part contains CJK text, both lines switch to the CJK font and bold weight
        // and keep their case. Otherwise both lines are uppercased for the display face.
        val line1 = if (isCjk) driverNameParts.first else driverNameParts.first.uppercase()
        val line2 = if (isCjk) driverNameParts.second else driverNameParts.second.uppercase()
        val headerFontFamily = if (isCjk) GridOneFonts.miSans else GridOneFonts.bebasNeue
        val headerFontWeight = if (isCjk) FontWeight.Bold else FontWeight.Normal

        // BoxWithConstraints supplies the width left after the 24 dp side padding, which the font
        // fitting below needs.
        BoxWithConstraints(
            modifier = Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .padding(start = 24.dp)
                .padding(end = 24.dp)
                .offset(y = statusBarTopPadding + STANDINGS_DRIVER_WATERMARK_TOP.dp)
                .zIndex(2f),
        ) {
            val textMeasurer = rememberTextMeasurer()
            val density = LocalDensity.current
            // The fitted size is recomputed only when the width, the text, the font or the density
            // changes. Each non-blank line is measured once at a reference of 64 sp. The widest
            // width in dp, or 0 when both lines are blank, goes with the available width to
            // fitStandingsWatermarkFontSize.
            val baseFontSizeSp = remember(
                maxWidth,
                line1,
                line2,
                headerFontFamily,
                headerFontWeight,
                density,
            ) {
                val baseSizeSp = 64.sp
                val textStyle = TextStyle(
                    fontSize = baseSizeSp,
                    fontWeight = headerFontWeight,
                    fontFamily = headerFontFamily,
                )

                val longestLineWidthDp = listOf(line1, line2)
                    .filter { it.isNotBlank() }
                    .maxOfOrNull { line ->
                        with(density) {
                            // The measured width is in pixels; toDp converts it with the current
                            // density so it can be compared with maxWidth, which is already in dp.
                            textMeasurer.measure(AnnotatedString(line), textStyle).size.width.toDp().value
                        }
                    } ?: 0f
                com.daltavan.f1.feature.standings.fitStandingsWatermarkFontSize(
                    widestLineWidthDp = longestLineWidthDp,
                    availableWidthDp = this.maxWidth.value,
                ).sp
            }

            // Negative spacing makes the two lines overlap: by 8 dp for Latin text and by 4 dp for
            // CJK.
            Column(
                verticalArrangement = Arrangement.spacedBy(if (isCjk) (-4).dp else (-8).dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A blank line is skipped, so a one-part name leaves no empty row. Overflow still
                // ellipsizes any text wider than the space at the fitted size.
                if (line1.isNotBlank()) {
                    Text(
                        text = line1,
                        color = Color.White.copy(alpha = 0.20f),
                        fontSize = baseFontSizeSp,
                        fontWeight = headerFontWeight,
                        fontFamily = headerFontFamily,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
                if (line2.isNotBlank()) {
                    Text(
                        text = line2,
                        color = Color.White.copy(alpha = 0.20f),
                        fontSize = baseFontSizeSp,
                        fontWeight = headerFontWeight,
                        fontFamily = headerFontFamily,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }

        // ── Driver portrait ──
        if (portraitRes != null) {
            // The offset equals the status bar inset (heroTotalHeight minus heroBaseHeight), so
            // the portrait fills the part of the hero below the inset.
            val portraitPainter = painterResource(portraitRes)
            Image(
                painter = portraitPainter,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = heroTotalHeight - heroBaseHeight)
                    .width(STANDINGS_DRIVER_ARTWORK_WIDTH.dp)
                    .height(heroBaseHeight)
                    .graphicsLayer(alpha = 0.99f)
                    .drawWithContent {
                        // graphicsLayer with an alpha below 1 renders the image in its own
                        // offscreen layer, so the DstIn rectangle masks only the portrait, not the
                        // lighting behind it. The portrait stays opaque down to 55% of its height
                        // and fades to transparent at its bottom edge.
                        drawContent()
                        drawRect(
                            brush = Brush.verticalGradient(
                                0f to Color.White,
                                0.55f to Color.White,
                                1f to Color.Transparent,
                            ),
                            blendMode = BlendMode.DstIn,
                        )
                    }
                    .zIndex(3f),
                contentScale = ContentScale.Crop,
            )
        }

        // ── POS/PTS stats ──
        val positionText = (card?.position ?: favoriteDriver.position).let { if (it > 0) String.format(Locale.US, "%02d", it) else "--" }
        // Points, like the position above, take the card's value first. The position is
        // zero-padded to two digits and shows "--" for 0 or below, so 7 becomes "07", 12 stays
        // "12" and 0 becomes "--".
        val pointsText = (card?.points ?: favoriteDriver.points).standingsPointsText()

        // zIndex 5 keeps the metrics above the watermark (2) and the portrait (3); the bottom
        // divider at 6 sits on top of all of them.
        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 24.dp)
                .offset(y = statusBarTopPadding + STANDINGS_DRIVER_METRICS_TOP.dp)
                .zIndex(5f),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(0.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = positionText,
                    color = Color.White,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = GridOneFonts.montserrat,
                    maxLines = 1,
                )
                Text(
                    text = "POS",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = GridOneFonts.montserrat,
                    maxLines = 1,
                )
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(0.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = pointsText,
                    color = Color.White,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = GridOneFonts.montserrat,
                    maxLines = 1,
                )
                Text(
                    text = "PTS",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = GridOneFonts.montserrat,
                    maxLines = 1,
                )
            }
        }

        // Hairline along the hero's bottom edge, separating it from the first row.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(0.5.dp)
                .background(Color.White.copy(alpha = 0.15f))
                .zIndex(6f),
        )
    }
}

/**
 * Floating header drawn over the lists. A glass backdrop is sized to the header, a spacer matches
 * the status bar height, and a 44 dp row holds the mode switch on the left with the avatar button
 * pushed right. It displays the state it is given and forwards taps; mode changes and login
 * routing are decided by the caller.
 */
@Composable
private fun StandingsTopOverlay(
  mode: StandingsMode,
  fadingEnabled: Boolean,
  hazeState: HazeState,
  showAvatar: Boolean,
  avatarUrl: String?,
  avatarBitmap: Bitmap?,
  onAvatarClick: () -> Unit,
  onModeSelected: (StandingsMode) -> Unit,
) {
  Box(
    modifier = Modifier.fillMaxWidth(),
    contentAlignment = Alignment.TopStart,
  ) {
    // matchParentSize sizes the glass to the box once the column is measured. It therefore covers
    // the status bar plus the 44 dp row without affecting the box's own size.
    FadingTopGlass(
      visible = fadingEnabled,
      hazeState = hazeState,
      modifier = Modifier.matchParentSize(),
    )

    Column(
      modifier = Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // windowInsetsTopHeight makes this spacer exactly as tall as the status bar, so the control
      // row begins beneath it.
      Spacer(
        modifier = Modifier
          .fillMaxWidth()
          .windowInsetsTopHeight(WindowInsets.statusBars),
      )

      Row(
        modifier = Modifier
          .fillMaxWidth()
          .height(44.dp)
          .padding(start = 16.dp, end = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        StandingsModeControl(
          selectedMode = mode,
          onModeSelected = onModeSelected,
        )
        Spacer(Modifier.weight(1f))
        TopBarAvatarButton(
          showAvatar = showAvatar,
          avatarUrl = avatarUrl,
          avatarBitmap = avatarBitmap,
          onClick = onAvatarClick,
        )
      }
    }
  }
}

/**
 * Two-segment pill inside a glass surface. Each segment reports its own mode, and the highlight is
 * derived from selectedMode. Tapping the segment that is already selected still calls
 * onModeSelected.
 */
@Composable
private fun StandingsModeControl(
    selectedMode: StandingsMode,
    onModeSelected: (StandingsMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    GlassSurface(
        modifier = modifier,
        cornerRadius = 18.dp,
        color = Color.Black.copy(alpha = 0.18f),
        borderColor = Color.White.copy(alpha = 0.12f),
    ) {
        Row(
            modifier = Modifier.padding(2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            StandingsModeSegment(
                label = stringResource(R.string.standings_driver_rankings),
                selected = selectedMode == StandingsMode.Drivers,
                onClick = { onModeSelected(StandingsMode.Drivers) },
            )
            StandingsModeSegment(
                label = stringResource(R.string.standings_constructor_rankings),
                selected = selectedMode == StandingsMode.Constructors,
                onClick = { onModeSelected(StandingsMode.Constructors) },
            )
        }
    }
}

@Composable
private fun StandingsModeSegment(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Both alphas animate over 220 ms with the same easing as the list crossfade, so the highlight
    // moves in time with the content.
    val bgAlpha by animateFloatAsState(
        targetValue = if (selected) 0.18f else 0f,
        animationSpec = tween(220, easing = FastOutSlowInEasing),
        label = "standingsSegmentBgAlpha",
    )
    val textAlpha by animateFloatAsState(
        targetValue = if (selected) 1f else 0.60f,
        animationSpec = tween(220, easing = FastOutSlowInEasing),
        label = "standingsSegmentTextAlpha",
    )

    Box(
        modifier = Modifier
            .height(32.dp)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = bgAlpha))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The font family is chosen from the label text itself, so it can follow the label's
        // script. Turning off softWrap and limiting the text to one line keeps the pill height
        // fixed.
        Text(
            text = label,
            color = Color.White.copy(alpha = textAlpha),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = GridOneTypography.montserratOrMiSans(label),
            softWrap = false,
            maxLines = 1,
        )
    }
}

// Draws one constructor row (position, team name and code, points), with an optional divider at its bottom edge.
@Composable
internal fun ConstructorStandingRow(
    standing: ConstructorStanding,
    showDivider: Boolean,
    onClick: () -> Unit,
) {
    // The accent colour takes the catalogue's team colour first and the standing's own hex
    // otherwise. It colours the team code line.
    val accentColor = constructorStandingAccentColor(standing)
    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        // Only this row is clickable, so the divider below it lies outside the tap target. Its
        // height comes from STANDINGS_ROW_HEIGHT, shared with the driver rows.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(STANDINGS_ROW_HEIGHT.dp)
                .clickable(onClick = onClick),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Unlike the hero, the row zero-pads the raw position even when it is 0: 3 gives "03"
            // and 0 gives "00". The fixed 24 dp width keeps the team names aligned.
            Text(
                text = String.format(Locale.US, "%02d", standing.position),
                modifier = Modifier.width(24.dp),
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = GridOneFonts.oswald,
            )

            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = F1EntityCatalog.sanitizedRankingDisplayText(standing.teamName),
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = GridOneTypography.teamNameFamily(standing.teamName),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // A blank or missing team code shows "F1" rather than an empty line, so every row
                // keeps two text lines.
                Text(
                    text = standing.teamCode?.takeIf { it.isNotBlank() } ?: "F1",
                    color = accentColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = GridOneFonts.montserrat,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }

            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.End,
            ) {
                Text(
                    text = standing.points.standingsPointsText(),
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = GridOneFonts.oswald,
                    maxLines = 1,
                )
                Text(
                    text = "PTS",
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = GridOneFonts.montserrat,
                    maxLines = 1,
                )
            }
        }

        // The divider is drawn only when the caller asks for it, which the lists do for every row
        // but the last.
        if (showDivider) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(Color.White.copy(alpha = 0.15f)),
            )
        }
    }
}

// Hero section of the constructor standings: lighting background, team car,
// position and points, and the favourite constructor's driver contributions.
@Composable
private fun ConstructorStandingsHero(
    state: StandingsUiState,
    onDriverClick: (DriverStanding) -> Unit = {},
    animate: Boolean = true,
    onClick: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val standing = state.favoriteConstructor ?: state.leadingConstructor
    val constructorCard = state.favoriteConstructorCard
    // Without a standing there is no car lookup, and a null result from the lookup also skips the
    // image block below.
    val carRes = standing?.let { DesignAssets.teamWidgetCarResourceId(context, it.teamId, it.teamName) }
    val topPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Card values take precedence over the standing for both the lighting theme and the accent
    // colour.
    val theme = TeamLightingTheme.team(constructorCard?.constructorId ?: standing?.teamId, constructorCard?.name ?: standing?.teamName, standing?.teamColorHex)
    // The accent colour takes the catalogue hex for the team, then the standing's hex, then white,
    // so colorFromHex is never given null here.
    val baseColor = TeamPalette.colorFromHex(
        F1EntityCatalog.teamHexFor(constructorCard?.constructorId ?: standing?.teamId, constructorCard?.name ?: standing?.teamName)
            ?: standing?.teamColorHex
            ?: "#FFFFFF"
    )
    // Display fallbacks: the name comes from the card, then the standing, then "--"; the chassis
    // comes from the card, then the team code, then "F1". Blank strings count as missing.
    val displayTeamName = constructorCard?.name?.takeIf { it.isNotBlank() } ?: standing?.teamName?.takeIf { it.isNotBlank() } ?: "--"
    val displayChassis = constructorCard?.chassis?.takeIf { it.isNotBlank() } ?: standing?.teamCode?.takeIf { it.isNotBlank() } ?: "F1"
    
    // At most two driver contributions are shown
    val contributions = (constructorCard?.driversContribution ?: emptyList()).take(2)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(STANDINGS_CONSTRUCTOR_HERO_HEIGHT.dp + topPadding)
            .clip(RectangleShape)
            .background(Color.Black)
            .clickable(enabled = onClick != null) { onClick?.invoke() }
    ) {
        // Positional arguments: the theme, a full-size modifier and the animate flag, which
        // StandingsHero sets only for the selected mode.
        FluidLightingBackground(theme, Modifier.fillMaxSize(), animate)
        
        // 1. Backdrop Gradient
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(60.dp + topPadding)
                .background(
                    Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.35f), Color.Transparent))
                )
        )
        
        // 2. Large Background Text
        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 24.dp, top = STANDINGS_CONSTRUCTOR_WATERMARK_TOP.dp + topPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // CJK detection is done per line here, unlike the driver hero: the chassis and the
            // team name each pick their own font, and only the chassis is uppercased.
            val chassisCjk = GridOneTypography.isCjk(displayChassis)
            val teamNameCjk = GridOneTypography.isCjk(displayTeamName)
            Text(
                text = if (chassisCjk) displayChassis else displayChassis.uppercase(),
                color = Color.White.copy(alpha = 0.20f),
                fontSize = 52.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = if (chassisCjk) GridOneFonts.miSans else GridOneFonts.bebasNeue,
                maxLines = 1,
                lineHeight = 52.sp,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = displayTeamName,
                color = Color.White.copy(alpha = 0.20f),
                fontSize = 52.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = if (teamNameCjk) GridOneFonts.miSans else GridOneFonts.bebasNeue,
                maxLines = 1,
                lineHeight = 52.sp,
                overflow = TextOverflow.Ellipsis
            )
        }
        
        // 3. Car Image
        if (carRes != null) {
            // The car is placed at the status bar inset plus a fixed offset and is fitted inside
            // the fixed car box without cropping.
            Image(
                painter = painterResource(id = carRes),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = STANDINGS_CONSTRUCTOR_CAR_TOP.dp + topPadding)
                    .size(STANDINGS_CONSTRUCTOR_CAR_WIDTH.dp, STANDINGS_CONSTRUCTOR_CAR_HEIGHT.dp),
                contentScale = ContentScale.Fit
            )
        }
        
        // 4. Position and points
        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 24.dp, top = STANDINGS_CONSTRUCTOR_METRICS_TOP.dp + topPadding),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // A position of 0, or no standing, shows "--"; any other position is written with two
            // digits, so 3 becomes "03".
            val posText = if ((standing?.position ?: 0) > 0) "%02d".format(Locale.US, standing?.position) else "--"
            val ptsValue = standing?.points ?: 0.0
            // Whole points drop the decimal and other values keep one digit: 25.0 gives "25", 12.5
            // gives "12.5", and no standing gives "0".
            val ptsText = if (ptsValue == ptsValue.toInt().toDouble()) ptsValue.toInt().toString() else "%.1f".format(Locale.US, ptsValue)
            
            Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
                Text(posText, color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold, fontFamily = GridOneFonts.montserrat, lineHeight = 34.sp)
                Text("POS", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = GridOneFonts.montserrat)
            }
            Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
                Text(ptsText, color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold, fontFamily = GridOneFonts.montserrat, lineHeight = 34.sp)
                Text("PTS", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = GridOneFonts.montserrat)
            }
        }
        
        // 5. Driver contributions
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 180.dp + topPadding, end = 24.dp)
                .width(140.dp)
        ) {
            // The cards replace the spinner once any contributions exist. The spinner shows only
            // while the card is loading with no contributions; otherwise the box stays empty.
            if (contributions.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    contributions.take(2).forEach { contribution ->
                        val teamColor = standing?.teamColorHex
                        // All cards share the catalogue-derived accent colour and the displayed
                        // team name. The standing's hex goes along as the avatar's fallback
                        // colour.
                        ConstructorContributionCard(
                            contribution,
                            baseColor,
                            displayTeamName,
                            teamColor,
                            if (contribution.driverId.isNotBlank()) {
                                {
                                    // Builds a DriverStanding from the contribution alone, so
                                    // fields the contribution lacks take toDriverStanding's
                                    // defaults. The team name falls back to the displayed name
                                    // when there is no standing.
                                    onDriverClick(contribution.toDriverStanding(standing?.teamId, standing?.teamName ?: displayTeamName, standing?.teamColorHex))
                                }
                            } else {
                                // A blank driverId leaves the card without a click handler, so it
                                // is not clickable.
                                null
                            }
                        )
                    }
                }
            } else if (state.isFavoriteConstructorCardLoading) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(24.dp)
                        .align(Alignment.Center),
                    strokeWidth = 2.dp,
                    color = Color.White.copy(alpha = 0.72f)
                )
            }
        }
        
        // Bottom Divider
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(0.5.dp)
                .background(Color.White.copy(alpha = 0.15f))
        )
    }
}

// One driver's row in the standings list: position, name, team, points and the highlight divider.
@Composable
internal fun DriverStandingRow(
    standing: DriverStanding,
    showDivider: Boolean,
    onClick: () -> Unit
) {
            val context = LocalContext.current
            val localeKey = GridOneLocale.currentBackendLocaleKey(context)
            // The display name comes from the catalogue lookup, given the driver code, the
            // standing's name (passed twice) and the current locale key.
            val displayName = F1EntityCatalog.driverDisplayName(
                standing.driverCode,
                standing.driverName,
                null,
                standing.driverName,
                localeKey
            )

            // The team colour comes from the catalogue first and the standing's own hex otherwise.
            val teamColor = driverStandingAccentColor(standing)

            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            // Row minus the highlight divider — the divider sits outside the tap target.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(STANDINGS_ROW_HEIGHT.dp)
                    .clickable(onClick = onClick),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Position number, zero-padded — 01, 02, 03...
                Text(
                    text = String.format(Locale.US, "%02d", standing.position),
                    modifier = Modifier.width(24.dp),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = GridOneFonts.oswald
                )

                // The weighted column takes the space between the fixed position column and the
                // points. Long names therefore ellipsize instead of pushing the points off the
                // row.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Driver display name
                    val driverFamily = GridOneTypography.driverNameFamily(displayName)
                    // The font family is chosen from the display name itself, so the row can
                    // switch families by script.
                    Text(
                        text = displayName,
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = driverFamily,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Team name in the driver's accent color
                    Text(
                        text = F1EntityCatalog.sanitizedRankingDisplayText(standing.teamName),
                        color = teamColor,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = GridOneTypography.teamNameFamily(standing.teamName),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                // The points column sizes to its content and aligns right, so the points stay
                // flush with the row's end.
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.End
                ) {
                    // Total season points
                    Text(
                        text = standing.points.standingsPointsText(),
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = GridOneFonts.oswald,
                        maxLines = 1
                    )
                    // "PTS" sublabel
                    Text(
                        text = "PTS",
                        color = Color.White.copy(alpha = 0.5f),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = GridOneFonts.montserrat,
                        maxLines = 1
                    )
                }
            }

            // Highlight divider is a separate non-clickable element below the row,
            // shown only when the row is highlighted.
            if (showDivider) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(0.5.dp)
                        .background(Color.White.copy(alpha = 0.15f))
                )
            }
            }
}

// Accent colour for a standing: the catalogue's team colour, falling back to the standing's own hex.
private fun driverStandingAccentColor(standing: DriverStanding?): Color {
    return TeamPalette.colorFromHex(
        F1EntityCatalog.teamHexFor(standing?.teamId, standing?.teamName)
            ?: standing?.teamColorHex,
    )
}

/**
 * Same lookup as driverStandingAccentColor, applied to a constructor standing: the catalogue's
 * team hex first and the standing's hex second. A null standing passes nulls to both lookups.
 */
private fun constructorStandingAccentColor(standing: ConstructorStanding?): Color {
    return TeamPalette.colorFromHex(
        F1EntityCatalog.teamHexFor(standing?.teamId, standing?.teamName)
            ?: standing?.teamColorHex,
    )
}
