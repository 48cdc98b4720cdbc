/*
 * Shows a first-run guide on a black screen. It has a hero video banner with the logo, two
 * tappable cards for the favorite driver and team, a call-to-action button and a "have account"
 * link. Saved favorites come from the flows of WidgetFavoriteStore. Standings come from
 * StandingsRepository, cache first and then the network, and each card looks up its saved id in
 * that snapshot. A local screen state switches between the guide and the two picker screens.
 * Top-level functions decide the button step, its label, the banner height, the default favorites
 * and whether onboarding should appear at all.
 */
package com.daltavan.f1.feature.onboarding

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.daltavan.f1.R
import com.daltavan.f1.data.repository.ConstructorStanding
import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.data.repository.StandingsRepository
import com.daltavan.f1.data.repository.StandingsSnapshot
import com.daltavan.f1.design.DesignAssets
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.design.TeamPalette
import com.daltavan.f1.feature.widgets.FavoriteDriverAppWidgetProvider
import com.daltavan.f1.feature.widgets.FavoriteDriverPickerScreen
import com.daltavan.f1.feature.widgets.FavoriteDriverVideoPlayerView
import com.daltavan.f1.feature.widgets.FavoritePickerChevron
import com.daltavan.f1.feature.widgets.FavoriteTeamPickerScreen
import com.daltavan.f1.feature.widgets.GridOneWidgets
import com.daltavan.f1.feature.widgets.WidgetFavoriteStore
import com.daltavan.f1.ui.theme.GridOneFonts
import com.daltavan.f1.util.GridOneLocale

@Composable
fun OnboardingGuideOverlay(
    onFinished: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Both helpers are keyed on the context, so they are created once per context and survive
    // recomposition.
    val favoriteStore = remember(context) { WidgetFavoriteStore(context) }
    val standingsRepository = remember(context) { StandingsRepository(context, true) }
    // These collected values drive both the cards and the button step, so anything that updates
    // these flows re-renders the guide with the new choice.
    val savedDriverId by WidgetFavoriteStore.favoriteDriverId.collectAsState()
    val savedTeamId by WidgetFavoriteStore.favoriteTeamId.collectAsState()
    // Stays null until a load succeeds; while it is null both cards show their placeholders and
    // the "have account" path saves nothing.
    var snapshot by remember { mutableStateOf<StandingsSnapshot?>(null) }
    // Holds the navigation in local state: picker screens replace the guide entirely rather than
    // stacking over it, and each returns by setting this back to Guide.
    var screen by remember { mutableStateOf(OnboardingScreen.Guide) }
    // Read on every composition, but the load effect below captures only the value present when it
    // first runs.
    val localeKey = GridOneLocale.currentBackendLocaleKey(context)

    // Keyed on Unit, so it runs once while the overlay stays in composition.
    LaunchedEffect(Unit) {
        // The cached snapshot, when present, is shown first so the cards can fill in before the
        // network answers.
        standingsRepository.loadCachedStandings(localeKey = localeKey)?.let { snapshot = it }
        // A failed network load is swallowed by runCatching, which leaves any cached snapshot in
        // place instead of clearing it.
        runCatching { standingsRepository.loadStandings(localeKey = localeKey) }
            .onSuccess { snapshot = it }
    }

    when (screen) {
        OnboardingScreen.DriverPicker -> {
            BackHandler(enabled = false) { screen = OnboardingScreen.Guide }
            FavoriteDriverPickerScreen(onBack = { screen = OnboardingScreen.Guide })
        }
        OnboardingScreen.TeamPicker -> {
            BackHandler(enabled = false) { screen = OnboardingScreen.Guide }
            FavoriteTeamPickerScreen(onBack = { screen = OnboardingScreen.Guide })
        }
        OnboardingScreen.Guide -> {
            BackHandler(enabled = false) { }

            // Local copies so the remembered lookups below are keyed on plain values rather than
            // on the delegated state.
            val driverId = savedDriverId
            val teamId = savedTeamId
            // Null when there is no snapshot yet or no driver entry matches the saved id; the card
            // then shows its placeholder.
            val driverStanding = remember(snapshot, driverId) {
                snapshot?.drivers?.firstOrNull { it.driverId == driverId }
            }
            // Same lookup for the team against the constructors list, with the same null fallback.
            val teamStanding = remember(snapshot, teamId) {
                snapshot?.constructors?.firstOrNull { it.teamId == teamId }
            }
            // Only whether each id is non-null matters here, not whether it appears in the
            // standings.
            val cta = onboardingCtaFor(
                driverSet = driverId != null,
                teamSet = teamId != null
            )

            // Rebuilt when the step changes, so a tap always acts on the current step. Assigning
            // screen writes through the delegated state, so the captured variable is not stale.
            val handleCta: () -> Unit = remember(cta, onFinished) {
                {
                    when (cta) {
                        // The button advances one step per tap. With neither favorite set it opens
                        // the driver picker; after a driver is saved the next tap opens the team
                        // picker; once both are set it finishes.
                        OnboardingCta.PickDriver -> screen = OnboardingScreen.DriverPicker
                        OnboardingCta.PickTeam -> screen = OnboardingScreen.TeamPicker
                        OnboardingCta.Done -> onFinished()
                    }
                }
            }
            // Not remembered, so each composition builds a new lambda that reads the latest saved
            // ids and snapshot. Example: driver set, team unset, constructors [A, B] saves team A
            // only, refreshes the widgets and finishes.
            val handleHaveAccount = {
                val defaults = resolveDefaultFavorites(
                    driverSet = savedDriverId != null,
                    teamSet = savedTeamId != null,
                    snapshot = snapshot
                )
                var didSaveFavorite = false
                defaults.driverId?.let {
                    // Saved through the store instance, while the values above were read from the
                    // store's flows.
                    favoriteStore.saveDriverId(it)
                    didSaveFavorite = true
                }
                defaults.teamId?.let {
                    favoriteStore.saveTeamId(it)
                    didSaveFavorite = true
                }
                if (didSaveFavorite) {
                    // Widgets are asked to update only when at least one favorite was written.
                    // When the snapshot is missing, nothing is saved and only onFinished runs.
                    refreshFavoriteWidgets(context)
                }
                onFinished()
            }

            val configuration = LocalConfiguration.current
            // Uses the whole screen size from the configuration, not the space the overlay is
            // given.
            val screenWidth = configuration.screenWidthDp.toFloat()
            val screenHeight = configuration.screenHeightDp.toFloat()
            // Example: a 411×891dp screen gives min(269.8, clamp(285.1) = 240) = 240dp. A
            // 360×640dp screen gives min(236.3, 204.8) = 204.8dp.
            val bannerHeight = calculateOnboardingBannerHeight(
                screenWidthDp = screenWidth,
                screenHeightDp = screenHeight
            ).dp
            BoxWithConstraints(
                modifier = modifier
                    .fillMaxSize()
                    .background(Color.Black)
            ) {
                // The height this overlay is allowed to take, which the centering math and the
                // minimum height below both use.
                val availableBodyHeight = maxHeight
                val scrollState = rememberScrollState()
                // Sums the banner, the 153dp card row and two further fixed allowances. It is an
                // estimate, not a measurement, so real text sizes can differ from it.
                val estimatedContentHeight = bannerHeight + 35.dp + 153.dp + 120.dp
                // Example: 800dp available with a 240dp banner gives an estimate of 548dp, so
                // 126dp goes above and below the card row.
                val centeringVerticalPadding = if (availableBodyHeight > estimatedContentHeight) {
                    (availableBodyHeight - estimatedContentHeight) / 2
                } else {
                    // When the estimate does not fit, a small fixed gap is used and the vertical
                    // scroll takes up the overflow.
                    16.dp
                }
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState)
                ) {
                    // The minimum height of one full viewport keeps short content filling the
                    // screen, while taller content can still grow and scroll.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .defaultMinSize(minHeight = availableBodyHeight),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(bannerHeight)
                        ) {
                            // The factory runs once to create the video view. With no update
                            // block, its resource and scale type never change afterwards.
                            AndroidView(
                                factory = { ctx ->
                                    FavoriteDriverVideoPlayerView(
                                        context = ctx,
                                        rawRes = R.raw.onboarding_hero,
                                        scaleType = FavoriteDriverVideoPlayerView.ScaleType.CENTER_CROP
                                    )
                                },
                                modifier = Modifier.fillMaxSize()
                            )
                            // Drawn after the video inside the same Box, so the logo and wordmark
                            // sit on top of its bottom edge.
                            Column(
                                modifier = Modifier
                                    .align(Alignment.BottomCenter)
                                    .padding(bottom = 4.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Image(
                                    painter = painterResource(id = R.drawable.logo),
                                    contentDescription = null,
                                    modifier = Modifier.size(88.dp)
                                )
                                Spacer(modifier = Modifier.height(10.dp))
                                Text(
                                    text = "GridOne",
                                    color = Color.White,
                                    fontFamily = GridOneFonts.celebes,
                                    fontSize = 44.sp,
                                    fontWeight = FontWeight.Black,
                                    fontStyle = FontStyle.Italic,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                        Text(
                            text = stringResource(id = R.string.login_tagline),
                            color = Color.White,
                            fontFamily = GridOneFonts.miSans,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Normal,
                            modifier = Modifier
                                .align(Alignment.CenterHorizontally)
                                .widthIn(max = 260.dp)
                                .padding(top = 10.dp),
                            textAlign = TextAlign.Center
                        )
                        // The width is capped before the padding is applied, so the 24dp insets
                        // fall inside the 640dp limit on wide screens.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .widthIn(max = 640.dp)
                                .padding(horizontal = 24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Spacer(modifier = Modifier.height(centeringVerticalPadding))
                            // Both cards get weight 1f, so they split the row width equally after
                            // the 16dp gap.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(153.dp),
                                horizontalArrangement = Arrangement.spacedBy(16.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Tapping a card opens its picker directly, whatever step the
                                // button is on.
                                OnboardingDriverCard(
                                    standing = driverStanding,
                                    onClick = { screen = OnboardingScreen.DriverPicker },
                                    modifier = Modifier.weight(1f)
                                )
                                // Same behaviour for the team card and the team picker.
                                OnboardingTeamCard(
                                    standing = teamStanding,
                                    onClick = { screen = OnboardingScreen.TeamPicker },
                                    modifier = Modifier.weight(1f)
                                )
                            }
                            Spacer(modifier = Modifier.height(centeringVerticalPadding))
                            // navigationBarsPadding keeps the button and link above the system
                            // navigation bar, with 32dp more below.
                            Column(
                                modifier = Modifier
                                    .navigationBarsPadding()
                                    .padding(bottom = 32.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // The label follows the same step value that handleCta acts on, so
                                // the text and the action always match.
                                val ctaTextRes = onboardingCtaTextRes(cta)
                                OnboardingCtaButton(
                                    text = stringResource(id = ctaTextRes),
                                    onClick = handleCta
                                )
                                // This link is the skip path: it fills any missing favorites from
                                // the standings and ends onboarding.
                                Text(
                                    text = stringResource(id = R.string.onboarding_have_account),
                                    color = Color.White.copy(alpha = 0.9f),
                                    fontFamily = GridOneFonts.miSans,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Normal,
                                    modifier = Modifier
                                        .clickable(onClick = handleHaveAccount)
                                        .padding(vertical = 6.dp)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun OnboardingCtaButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Measures text off-screen so a font size can be chosen before the real Text is laid out.
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val cardWidth = 168.dp
    val horizontalPadding = 20.dp
    // 168dp minus 20dp on each side leaves 128dp for the label.
    val maxTextWidth = cardWidth - (horizontalPadding * 2)
    // Shrinks the label in 0.5sp steps from 15sp until it fits on one line
    val fontSize = remember(text) {
        // An empty label skips measuring and keeps the start size.
        if (text.isEmpty()) return@remember 15.sp
        val startSize = 15f
        var size = startSize
        // Example: a label 140dp wide at 15sp is remeasured at 14.5sp, 14sp and so on until it
        // fits. If even 11sp overflows, the loop still subtracts once more and exits at 10.5sp.
        while (size >= 11f) {
            val candidate = TextStyle(
                fontFamily = GridOneFonts.miSans,
                fontSize = size.sp,
                fontWeight = FontWeight.SemiBold
            )
            val layout = textMeasurer.measure(
                AnnotatedString(text),
                style = candidate
            )
            // The layout width is in pixels, so it is converted to dp before comparing it with the
            // 128dp limit.
            val measuredWidth = with(density) { layout.size.width.toDp() }
            if (measuredWidth <= maxTextWidth) break
            size -= 0.5f
        }
        // Keyed only on text, so the result is reused until the label changes.
        size.sp
    }
    Box(
        modifier = modifier
            .width(cardWidth)
            .height(48.dp)
            .clip(RoundedCornerShape(50))
            .background(Color.White)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // maxLines = 1 with the default overflow clips whatever still does not fit at the chosen
        // size.
        Text(
            text = text,
            color = Color(0xFF020003),
            fontFamily = GridOneFonts.miSans,
            fontSize = fontSize,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}

/**
 * The card has two states: with a standing it shows the team-coloured background, the driver image
 * and the name; without one it shows a placeholder image, a prompt and a separate placeholder
 * colour.
 */
@Composable
private fun OnboardingDriverCard(
    standing: DriverStanding?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val backgroundColor = if (standing != null) {
        // The colour is looked up by the driver's team, so the card matches that team's surface
        // colour.
        val surfaceHex = F1EntityCatalog.teamSurfaceHexFor(standing.teamId, standing.teamName)
        if (surfaceHex != null) {
            // The same dark fallback covers both an unknown team here and a hex string TeamPalette
            // cannot parse.
            TeamPalette.colorFromHex(
                hex = surfaceHex,
                fallbackColor = Color(0xFF1C1C1E)
            )
        } else {
            Color(0xFF1C1C1E)
        }
    } else {
        // A fixed placeholder colour that marks the card as not chosen yet.
        Color(0xE65710C2)
    }
    // The clip comes before the background and content, so the oversized image below is cut to the
    // rounded 153dp card.
    Box(
        modifier = modifier
            .height(153.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(backgroundColor)
            .clickable(onClick = onClick)
    ) {
        if (standing != null) {
            // driverImage（w160×h190 / bottom / offset y=14dp）
            val names = remember(standing, context) {
                F1EntityCatalog.driverDisplayNameParts(
                    tla = standing.driverCode,
                    fullName = standing.driverName,
                    racingNumber = null,
                    fallback = standing.driverName,
                    localeKey = GridOneLocale.currentBackendLocaleKey(context)
                )
            }
            // Only drawn when an image resource resolves; otherwise the card shows the name alone
            // on its colour.
            DesignAssets.driverHalfBodyResourceId(context, standing.driverId, standing.driverName, standing.driverCode)?.let { imageRes ->
                Image(
                    painter = painterResource(id = imageRes),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .width(160.dp)
                        .height(190.dp)
                        .offset(y = 14.dp),
                    contentScale = ContentScale.Fit
                )
            }
            // The 36dp end padding keeps the name clear of the chevron in the top-right corner.
            Column(
                modifier = Modifier.padding(start = 12.dp, top = 10.dp, end = 36.dp),
                verticalArrangement = Arrangement.spacedBy(0.dp)
            ) {
                // The first part is regular and the second bold. Each part is limited to one line
                // and ellipsized, because the card is narrow.
                Text(
                    text = names.first,
                    color = Color.White,
                    fontFamily = GridOneFonts.miSans,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The second line is skipped entirely when empty, so a single-part name takes one
                // line.
                if (names.second.isNotEmpty()) {
                    Text(
                        text = names.second,
                        color = Color.White,
                        fontFamily = GridOneFonts.miSans,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        } else {
            // 默认车手：driver_unknow（w96×h120 / bottom）
            Image(
                painter = painterResource(id = R.drawable.driver_unknow),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .width(96.dp)
                    .height(120.dp),
                contentScale = ContentScale.Fit
            )
            // The prompt text sits over the placeholder image in the top-left corner.
            Text(
                text = stringResource(id = R.string.onboarding_card_driver),
                color = Color.White,
                fontFamily = GridOneFonts.miSans,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(start = 12.dp, top = 12.dp)
            )
        }
        // chevron（top=6 right=10）
        FavoritePickerChevron(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 6.dp, end = 10.dp)
        )
    }
}

/**
 * Mirrors the driver card. For a set team it prefers a scaled hero image, falls back to the team
 * logo, and shows only the name when neither resolves. The placeholder colour differs from the
 * driver card's.
 */
@Composable
private fun OnboardingTeamCard(
    standing: ConstructorStanding?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val backgroundColor = if (standing != null) {
        // The same surface-colour lookup as the driver card, so a driver's card and their team's
        // card share a colour.
        val surfaceHex = F1EntityCatalog.teamSurfaceHexFor(standing.teamId, standing.teamName)
        if (surfaceHex != null) {
            TeamPalette.colorFromHex(
                hex = surfaceHex,
                fallbackColor = Color(0xFF1C1C1E)
            )
        } else {
            Color(0xFF1C1C1E)
        }
    } else {
        Color(0xCC222222)
    }
    // Both ids are resolved on every composition and stay null when no standing is set.
    val heroRes = standing?.let { DesignAssets.teamHeroResourceId(context, it.teamId, it.teamName) }
    val logoRes = standing?.let { DesignAssets.teamLogoResourceId(context, it.teamId, it.teamName) }
    // As in the driver card, the clip bounds the enlarged hero image, which is 240dp tall and
    // scaled past the 153dp card.
    Box(
        modifier = modifier
            .height(153.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(backgroundColor)
            .clickable(onClick = onClick)
    ) {
        if (standing != null) {
            if (heroRes != null) {
                // teamHero（w200×h240 / top / offset y=50dp / scale 1.4 / pivot 0.32）
                Image(
                    painter = painterResource(id = heroRes),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .width(200.dp)
                        .height(240.dp)
                        .offset(y = 50.dp)
                        .graphicsLayer {
                            // The graphics layer scales only the drawing, not the layout, so the
                            // image grows by 1.4× around a point 32% from its top without moving
                            // its neighbours.
                            scaleX = 1.4f
                            scaleY = 1.4f
                            transformOrigin = TransformOrigin(0.5f, 0.32f)
                        },
                    contentScale = ContentScale.Fit
                )
            } else if (logoRes != null) {
                // teamLogo fallback（w170×h240 / bottom / offset y=64dp）
                Image(
                    painter = painterResource(id = logoRes),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .width(170.dp)
                        .height(240.dp)
                        .offset(y = 64.dp),
                    contentScale = ContentScale.Fit
                )
            }
            Column(
                modifier = Modifier.padding(start = 12.dp, top = 12.dp, end = 36.dp)
            ) {
                // standing is smart-cast to non-null inside this branch, so teamName is read
                // directly.
                Text(
                    text = standing.teamName,
                    color = Color.White,
                    fontFamily = GridOneFonts.miSans,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        } else {
            // 默认车队：team_unknow（w100×h120 / bottom）
            Image(
                painter = painterResource(id = R.drawable.team_unknow),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .width(100.dp)
                    .height(120.dp),
                contentScale = ContentScale.Fit
            )
            // Same placeholder prompt layout as the driver card.
            Text(
                text = stringResource(id = R.string.onboarding_card_team),
                color = Color.White,
                fontFamily = GridOneFonts.miSans,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(start = 12.dp, top = 12.dp)
            )
        }
        // chevron（top=6 right=10）
        FavoritePickerChevron(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 6.dp, end = 10.dp)
        )
    }
}

// Keeps the hero's 1170:768 aspect ratio, limited to 32% of the screen height clamped to 140–240dp
fun calculateOnboardingBannerHeight(screenWidthDp: Float, screenHeightDp: Float): Float =
    minOf(screenWidthDp * 768f / 1170f, minOf(240f, maxOf(140f, screenHeightDp * 0.32f)))

/**
 * The driver is checked before the team. Neither set gives PickDriver; driver only gives PickTeam;
 * both set give Done. A team saved without a driver still asks for the driver first.
 */
fun onboardingCtaFor(driverSet: Boolean, teamSet: Boolean): OnboardingCta = when {
    !driverSet -> OnboardingCta.PickDriver
    !teamSet -> OnboardingCta.PickTeam
    else -> OnboardingCta.Done
}

/**
 * One string resource per step; the compiler enforces that the when covers every case.
 */
fun onboardingCtaTextRes(cta: OnboardingCta): Int = when (cta) {
    OnboardingCta.PickDriver -> R.string.onboarding_pick_driver
    OnboardingCta.PickTeam -> R.string.onboarding_pick_team
    OnboardingCta.Done -> R.string.onboarding_done
}

// Falls back to the current standings leaders for any favorite that is not set yet
fun resolveDefaultFavorites(
    driverSet: Boolean,
    teamSet: Boolean,
    snapshot: StandingsSnapshot?
): OnboardingDefaultFavorites {
    // Without standings there is nothing to fall back to, so neither favorite gets a default.
    if (snapshot == null) return OnboardingDefaultFavorites(null, null)
    // Takes the first entry of each list as it comes from the snapshot. An empty list gives null
    // for that favorite, and a favorite already set is never overwritten.
    val driverId = if (!driverSet) snapshot.drivers.firstOrNull()?.driverId else null
    val teamId = if (!teamSet) snapshot.constructors.firstOrNull()?.teamId else null
    return OnboardingDefaultFavorites(driverId, teamId)
}

/**
 * Asks both the driver widget and the team widgets to update, since the skip path may have changed
 * either favorite.
 */
private fun refreshFavoriteWidgets(context: Context) {
    FavoriteDriverAppWidgetProvider.requestUpdate(context)
    GridOneWidgets.requestTeamUpdates(context)
}

/**
 * True only when the splash has finished, onboarding is not marked completed and at least one
 * favorite is missing. Example: not completed, driver set and team unset gives true; with both set
 * it gives false even while not completed.
 */
fun shouldShowOnboarding(
    launchSplashFinished: Boolean,
    onboardingCompleted: Boolean,
    driverSet: Boolean,
    teamSet: Boolean
): Boolean = launchSplashFinished && !onboardingCompleted && (!driverSet || !teamSet)
