/*
 * Draws a floating glass capsule of four root tabs near the bottom of the screen, with an optional
 * square dock that slides in to its right. The top-level padding helpers size the bar from the
 * navigation bar inset so screens can leave room beneath their content. Inside the composable, the
 * capsule width, capsule offset and dock offset all animate on the same 300 ms tween whenever dock
 * visibility flips, and the highlight pill animates to the selected index. Tapping a tab fires
 * haptics only when switching, then either pops back to the start destination or navigates with
 * state saved and restored.
 */
package com.daltavan.f1.ui

import android.os.Build
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.daltavan.f1.R
import com.daltavan.f1.billing.MemberState
import com.daltavan.f1.billing.SubscriptionState
import com.daltavan.f1.design.resolveStandingsTabIcon
import com.daltavan.f1.feature.standings.StandingsMode
import com.daltavan.f1.feature.widgets.WidgetFavoriteStore
import com.daltavan.f1.ui.theme.GridOneColors
import com.daltavan.f1.util.GridOneLocale
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeChild

/**
 * List order defines each tab's index, which is compared with selectedIndex; the pill width math
 * divides by 4 to match these four entries.
 */
val rootTabs: List<RootTab> = listOf(
    RootTab.Schedule,
    RootTab.Standings,
    RootTab.Widgets,
    RootTab.News,
)

/**
 * Serves both as the minimum bottom gap and, through the dock constants below, as the capsule's
 * side margin.
 */
val FloatingTabBarDesignMargin: Dp = 25.dp

val FloatingTabBarHeight: Dp = 60.dp

val FloatingTabBarContentGap: Dp = 12.dp

/**
 * Shared by the capsule and the dock so both blur the same backdrop; fallbackTint is the flat
 * colour Haze draws when blur is off.
 */
val FloatingTabBarGlassStyle = HazeStyle(
    backgroundColor = GridOneColors.floatingTabBar,
    tints = listOf(HazeTint(Color.Black.copy(alpha = 0.10f))),
    blurRadius = 24.dp,
    noiseFactor = 0f,
    fallbackTint = HazeTint(Color(0xE6161616)),
)

private val GoPlusDockSize = 60.dp

private val GoPlusDockTrailingInset = FloatingTabBarDesignMargin

private val GoPlusDockGap = 12.dp

/**
 * Horizontal space taken from the capsule when the dock shows: 60dp + 12dp = 72dp.
 */
val GoPlusDockReservedWidth = GoPlusDockSize + GoPlusDockGap

private val GoPlusCapsuleSideMargin: Dp = GoPlusDockTrailingInset
/**
 * Total width not given to an expanded capsule: 25dp * 2 + 72dp = 122dp.
 */
private val GoPlusCapsuleWidthPadding: Dp = GoPlusCapsuleSideMargin * 2f + GoPlusDockReservedWidth

internal val GoPlusBadgeSize = 42.dp
internal val GoPlusBadgeCollapsedSize = 36.dp

private val GoPlusBannerSize = 54.dp

/**
 * Tween durations in milliseconds.
 */
private const val TabPillAnimationDuration = 280
private const val GoPlusDockSlideDuration = 300
private const val GoPlusEntranceDuration = 2_000
private const val GoPlusReturnDuration = 350

/**
 * Takes the larger of the design margin and the system inset, so an inset of 16dp gives 25dp and
 * an inset of 48dp gives 48dp.
 */
fun floatingTabBarBottomPadding(
    navigationBarInset: Dp,
): Dp = maxOf(FloatingTabBarDesignMargin, navigationBarInset)

/**
 * Space a screen must leave below its content; with a 16dp inset and defaults this is 60 + 25 + 12
 * = 97dp.
 */
fun floatingTabBarContentPadding(
    navigationBarInset: Dp,
    height: Dp = FloatingTabBarHeight,
    gap: Dp = FloatingTabBarContentGap,
): Dp = height + floatingTabBarBottomPadding(navigationBarInset) + gap

/**
 * The navigation bar inset comes back in pixels and is converted to Dp with the current density.
 */
@Composable
private fun currentNavigationBarBottomInset(): Dp {
    val density = LocalDensity.current
    return with(density) {
        WindowInsets.navigationBars.getBottom(density).toDp()
    }
}

@Composable
fun floatingTabBarBottomContentPadding(): Dp {
    return floatingTabBarContentPadding(currentNavigationBarBottomInset())
}

/**
 * A null start route never matches, so a graph without a routed start destination falls back to
 * the normal navigate branch.
 */
fun isStartDestinationTab(
    targetRoute: String,
    startRoute: String?,
): Boolean = startRoute != null && targetRoute == startRoute

/**
 * Haptics fire only when tapping a tab that is not already selected.
 */
fun shouldFireTabSwitchHaptic(isSelected: Boolean): Boolean = !isSelected

@Composable
fun FloatingTabBar(
    navController: NavHostController,
    hazeState: HazeState,
    mode: StandingsMode = StandingsMode.Drivers,
    selectedIndex: Int = 0,
    memberState: MemberState? = null,
    subscriptionState: SubscriptionState = SubscriptionState.INACTIVE,
    goPlusDockEnabled: Boolean = false,
    hideForMembers: Boolean = false,
    onGoPlusDockClick: () -> Unit = {},
) {

    val context = LocalContext.current
    val favoriteStore = remember(context) { WidgetFavoriteStore(context) }
    // collectAsState on these shared flows makes any change to the favourites recompose the bar
    // and refresh the Standings icon.
    val favoriteDriverId by WidgetFavoriteStore.favoriteDriverId.collectAsState()
    val favoriteTeamId by WidgetFavoriteStore.favoriteTeamId.collectAsState()
    // Keyed on the favourites and the mode only, so the icon is resolved again just when one of
    // those three changes.
    val standingsTabIcon = remember(favoriteDriverId, favoriteTeamId, mode) {
        resolveStandingsTabIcon(
            context,
            mode,
            favoriteDriverId,
            favoriteTeamId,
        )
    }

    val bottomPadding = floatingTabBarBottomPadding(currentNavigationBarBottomInset())

    val haptic = LocalHapticFeedback.current

    // Members do not see the dock when hideForMembers is set.
    val dockExpanded = goPlusDockEnabled && !(hideForMembers && memberState?.isMember == true)

    // BoxWithConstraints supplies maxWidth, which every width and offset below is derived from.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = bottomPadding)
            .height(FloatingTabBarHeight)
    ) {
        // On a 400dp wide screen the collapsed capsule is 400 - 50 = 350dp and the expanded one is
        // 400 - 122 = 278dp.
        val capsuleWidth = maxWidth - (GoPlusCapsuleSideMargin * 2f)
        val targetCapsuleWidth = if (dockExpanded) (maxWidth - GoPlusCapsuleWidthPadding) else capsuleWidth
        val animatedCapsuleWidth by animateDpAsState(
            targetValue = targetCapsuleWidth,
            animationSpec = tween(
                durationMillis = GoPlusDockSlideDuration,
                easing = FastOutSlowInEasing,
            ),
            label = "capsuleWidth",
        )

        val centeredLeft = (maxWidth - capsuleWidth) / 2f
        // For 400dp this is ((400 - 278) - 72) / 2 = 25dp, equal to centeredLeft (400 - 350) / 2 =
        // 25dp, so the left edge stays put and only the right edge moves.
        val targetLeft = ((maxWidth - targetCapsuleWidth) - (GoPlusDockGap + GoPlusDockSize)) / 2f
        val animatedCapsuleOffsetX by animateDpAsState(
            targetValue = if (dockExpanded) targetLeft else centeredLeft,
            animationSpec = tween(
                durationMillis = GoPlusDockSlideDuration,
                easing = FastOutSlowInEasing,
            ),
            label = "capsuleOffsetX",
        )

        // The dock is aligned to the end, so this offset is measured from the right edge: 278 + 25
        // + 12 + 60 - 400 = -25dp, which leaves a 12dp gap after the capsule and 25dp to the
        // screen edge. The hidden offset of +60dp pushes the dock fully past the right edge.
        val shownDockOffsetX = targetCapsuleWidth + targetLeft + GoPlusDockGap + GoPlusDockSize - maxWidth
        val hiddenDockOffsetX = GoPlusDockSize
        val animatedDockOffsetX by animateDpAsState(
            targetValue = if (dockExpanded) shownDockOffsetX else hiddenDockOffsetX,
            animationSpec = tween(
                durationMillis = GoPlusDockSlideDuration,
                easing = FastOutSlowInEasing,
            ),
            label = "dockOffsetX",
        )

        // Two dp of inset plus one quarter of the inner width per index: at 350dp the inner width
        // is 346dp, so index 2 gives 2 + 86.5 * 2 = 175dp. Using the animated width keeps the pill
        // lined up while the capsule resizes.
        val targetPillOffset = 2.dp + ((animatedCapsuleWidth - 4.dp) / 4f) * selectedIndex
        val animatedPillOffset by animateDpAsState(
            targetValue = targetPillOffset,
            animationSpec = tween(
                durationMillis = TabPillAnimationDuration,
                easing = FastOutSlowInEasing,
            ),
            label = "pillOffsetX",
        )

        // Draw-time values for the dock badge and banner; they start with the banner invisible and
        // the badge unrotated at full scale.
        val goPlusDockRotation = remember { Animatable(0f) }
        val goPlusDockScale = remember { Animatable(1f) }
        val goPlusBannerRotation = remember { Animatable(0f) }
        val goPlusBannerAlpha = remember { Animatable(0f) }
        val goPlusDockAlpha = remember { Animatable(0f) }

        // Runs on first composition and on each visibility change: dock alpha jumps straight to
        // its end value while the position slides, and every other value returns to rest.
        LaunchedEffect(dockExpanded) {
            goPlusDockAlpha.snapTo(if (dockExpanded) 1f else 0f)
            goPlusDockRotation.snapTo(0f)
            goPlusDockScale.snapTo(1f)
            goPlusBannerRotation.snapTo(0f)
            goPlusBannerAlpha.snapTo(0f)
        }

        // Modifier order matters here: shadow comes before clip so the shadow is not clipped away,
        // the glass blur comes after clip so it fills only the rounded shape, and the border is
        // drawn last on top of it.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .offset(x = animatedCapsuleOffsetX)
                .width(animatedCapsuleWidth)
                .height(FloatingTabBarHeight)
                .shadow(
                    elevation = 12.dp,
                    shape = RoundedCornerShape(30.dp),
                    ambientColor = Color.Black.copy(alpha = 0.25f),
                    spotColor = Color.Black.copy(alpha = 0.25f),
                )
                .clip(RoundedCornerShape(30.dp))
                .hazeChild(
                    state = hazeState,
                    style = FloatingTabBarGlassStyle,
                ) {
                    // Blur is enabled only on API level 32 (S_V2) and above; on older devices Haze
                    // draws the style's fallback tint.
                    blurEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2
                }
                .border(
                    width = 1.dp,
                    color = Color.White.copy(alpha = 0.12f),
                    shape = RoundedCornerShape(30.dp)
                ),
        ) {
            // Declared before the Row, so it is drawn beneath the icons; the 2dp y offset and 4dp
            // shorter height centre it vertically.
            Box(
                modifier = Modifier
                    .offset(x = animatedPillOffset, y = 2.dp)
                    .width((animatedCapsuleWidth - 4.dp) / 4f)
                    .height(FloatingTabBarHeight - 4.dp)
                    .clip(RoundedCornerShape(28.dp))
                    .background(Color.White.copy(alpha = 0.2f)),
            )

            // The 2dp padding matches the pill's 2dp inset, so each weighted quarter lines up with
            // a pill position.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(2.dp),
                horizontalArrangement = Arrangement.Start,
            ) {
                rootTabs.forEachIndexed { index, tab ->
                    val isSelected = index == selectedIndex

                    val iconRes: Int
                    val iconAlpha: Float
                    // Standings takes its resolved icon with separate selected and normal alphas,
                    // while the other tabs switch between two resources at full opacity.
                    when {
                        tab == RootTab.Standings -> {
                            iconRes = standingsTabIcon.resourceId
                            iconAlpha = if (isSelected) standingsTabIcon.selectedAlpha else standingsTabIcon.normalAlpha
                        }
                        isSelected -> {
                            iconRes = tab.selectedIconRes
                            iconAlpha = 1f
                        }
                        else -> {
                            iconRes = tab.iconRes
                            iconAlpha = 1f
                        }
                    }

                    val tabModifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(28.dp))
                        .clickable {
                            if (shouldFireTabSwitchHaptic(isSelected)) {
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            }
                            // The start route is read at tap time, so it follows whatever graph is
                            // current.
                            val startRoute = navController.graph.findStartDestination().route
                            if (startRoute != null && isStartDestinationTab(tab.route, startRoute)) {
                                // popBackStack returns false when the start destination is not on
                                // the back stack; in that case it is navigated to as a single-top
                                // entry instead.
                                if (!navController.popBackStack(startRoute, inclusive = false, saveState = true)) {
                                    navController.navigate(startRoute) {
                                        launchSingleTop = true
                                    }
                                }
                            } else {
                                // Pops back to the graph's start destination while saving the
                                // popped state, avoids a duplicate top entry, and restores any
                                // state saved earlier for this tab.
                                navController.navigate(tab.route) {
                                    popUpTo(navController.graph.findStartDestination().id) {
                                        saveState = true
                                    }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            }
                        }

                    Box(modifier = tabModifier, contentAlignment = Alignment.Center) {
                        // Image draws the resolved Standings drawable untinted; the Icon branch
                        // gets the same result by passing Color.Unspecified as its tint.
                        if (tab == RootTab.Standings) {
                            Image(
                                painter = painterResource(iconRes),
                                contentDescription = stringResource(tab.labelRes),
                                modifier = Modifier
                                    .size(24.dp)
                                    .alpha(iconAlpha),
                                contentScale = ContentScale.Fit,
                            )
                        } else {
                            Icon(
                                painter = painterResource(iconRes),
                                contentDescription = stringResource(tab.labelRes),
                                modifier = Modifier
                                    .size(24.dp)
                                    .alpha(iconAlpha),
                                tint = Color.Unspecified,
                            )
                        }
                    }
                }
            }
        }

        // Any locale key other than "zh" falls back to the English banner.
        val isChinese = GridOneLocale.currentBackendLocaleKey() == "zh"
        val goPlusBannerRes = if (isChinese) {
            R.drawable.go_plus_banner_zh
        } else {
            R.drawable.go_plus_banner_en
        }

        // Placed from the end edge and shifted by the animated offset, with the same shadow, clip,
        // glass and border order as the capsule.
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .offset(x = animatedDockOffsetX)
                .size(GoPlusDockSize)
                .shadow(
                    elevation = 12.dp,
                    shape = RoundedCornerShape(30.dp),
                    ambientColor = Color.Black.copy(alpha = 0.25f),
                    spotColor = Color.Black.copy(alpha = 0.25f),
                )
                .clip(RoundedCornerShape(30.dp))
                .hazeChild(
                    state = hazeState,
                    style = FloatingTabBarGlassStyle,
                ) {
                    blurEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2
                }
                .border(
                    width = 1.dp,
                    color = Color.White.copy(alpha = 0.12f),
                    shape = RoundedCornerShape(30.dp)
                )
                .alpha(goPlusDockAlpha.value)
                .clickable { onGoPlusDockClick() },
            contentAlignment = Alignment.TopStart
        ) {
            // The badge and banner are stacked in the centre; the banner is drawn second and is
            // larger (54dp against 42dp), so it covers the badge whenever it becomes visible.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(R.drawable.go_plus_badge),
                    contentDescription = null,
                    modifier = Modifier
                        .size(GoPlusBadgeSize)
                        .graphicsLayer {
                            // These Animatable values are read inside the graphicsLayer block, so
                            // changes to them only redraw the layer and do not recompose the bar.
                            rotationZ = goPlusDockRotation.value
                            scaleX = goPlusDockScale.value
                            scaleY = goPlusDockScale.value
                        }
                )

                Image(
                    painter = painterResource(goPlusBannerRes),
                    contentDescription = null,
                    modifier = Modifier
                        .size(GoPlusBannerSize)
                        .graphicsLayer {
                            rotationZ = goPlusBannerRotation.value
                            alpha = goPlusBannerAlpha.value
                        }
                )
            }
        }
    }
}
