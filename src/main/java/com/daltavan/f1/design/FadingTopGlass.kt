/*
 * Draws a blurred, tinted glass band over scrolling content and fades it in once a lazy list or
 * grid has scrolled a little. Content marked with fadingTopGlassSource feeds a HazeState, and
 * FadingTopGlass reads that same state to draw the blur under its style, progressive gradient and
 * mask. The rememberFadingTopGlassActive overloads turn scroll position into a Boolean state
 * through shouldShowFadingTopGlass, which callers can pass as visible.
 */
package com.daltavan.f1.design

import android.os.Build
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeProgressive
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.haze
import dev.chrisbanes.haze.hazeChild

/**
 * Shared glass look with one tint and a 32 dp blur; the haze library draws fallbackTint instead of
 * blurring when blur is turned off.
 */
private val AppleLikeGlassStyle = HazeStyle(
    backgroundColor = Color(0x28121215),
    tints = listOf(
        HazeTint(Color(0x153A3A42))
    ),
    blurRadius = 32.dp,
    noiseFactor = 0.015f,
    fallbackTint = HazeTint(Color(0xE6101012))
)

// Blur mask: fully opaque in the upper part, fading to transparent at the bottom edge.
private val SoftGlassBlurMask: Brush = Brush.verticalGradient(
    colorStops = arrayOf(
        0f to Color.White,
        0.45f to Color.White,
        0.75f to Color.White.copy(alpha = 0.82f),
        0.9f to Color.White.copy(alpha = 0.4f),
        1f to Color.Transparent
    )
)

// Easing for the progressive blur: strong start, gentle fade-out.
private val SoftBlurProgressiveEasing = CubicBezierEasing(0.25f, 0.1f, 0.25f, 1f)

@Composable
fun FadingTopGlass(
    visible: Boolean,
    hazeState: HazeState,
    modifier: Modifier = Modifier
) {
    // Animates between 0 and 1 over 240 ms, so the glass keeps drawing while it fades out after
    // visible turns false.
    val alpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(
            durationMillis = 240,
            easing = FastOutSlowInEasing
        ),
        label = "FadingTopGlassAlpha"
    )

    // The Box leaves composition only once the fade-out has all but finished, so a hidden glass
    // does no blur work.
    if (alpha > 0.001f) {
        Box(
            modifier = modifier
                .graphicsLayer { this.alpha = alpha }
                .hazeChild(
                    state = hazeState,
                    style = AppleLikeGlassStyle
                ) {
                    // Real blur only on Android 12 (API 31) and newer; older devices get the
                    // fallback tint.
                    blurEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    // Blur strength runs from full at the top to none at the bottom, shaped by the
                    // easing curve.
                    progressive = HazeProgressive.verticalGradient(
                        easing = SoftBlurProgressiveEasing,
                        startIntensity = 1f,
                        endIntensity = 0f,
                        preferPerformance = false
                    )
                    // The mask fades the layer's opacity toward the bottom edge, so the tint
                    // vanishes there as well as the blur.
                    mask = SoftGlassBlurMask
                }
        )
    }
}

fun Modifier.fadingTopGlassSource(hazeState: HazeState, active: Boolean): Modifier {
    // Registers this content as what the glass blurs; it must use the same HazeState that
    // FadingTopGlass receives.
    return this.haze(hazeState)
}

@Composable
fun rememberFadingTopGlassActive(
    listState: LazyListState,
    threshold: Dp = 18.dp
): State<Boolean> {
    val density = LocalDensity.current
    // Rounded to whole pixels to match the integer scroll offset; 18 dp at density 2.625 gives
    // 47.25, so 47 px.
    val thresholdPx = with(density) { threshold.roundToPx() }
    // Keyed on the pixel threshold so a density change rebuilds the state; derivedStateOf notifies
    // readers only when the Boolean flips, not on every scrolled pixel.
    return remember(listState, thresholdPx) {
        derivedStateOf {
            shouldShowFadingTopGlass(
                firstVisibleItemIndex = listState.firstVisibleItemIndex,
                firstVisibleItemScrollOffsetPx = listState.firstVisibleItemScrollOffset,
                thresholdPx = thresholdPx
            )
        }
    }
}

@Composable
fun rememberFadingTopGlassActive(
    gridState: LazyGridState,
    threshold: Dp = 18.dp
): State<Boolean> {
    val density = LocalDensity.current
    val thresholdPx = with(density) { threshold.roundToPx() }
    // Same rule as the list overload, applied to a grid.
    return remember(gridState, thresholdPx) {
        derivedStateOf {
            shouldShowFadingTopGlass(
                firstVisibleItemIndex = gridState.firstVisibleItemIndex,
                firstVisibleItemScrollOffsetPx = gridState.firstVisibleItemScrollOffset,
                thresholdPx = thresholdPx
            )
        }
    }
}

/**
 * Any later first item shows the glass whatever its offset. With a 47 px threshold, index 0 at
 * offset 46 gives false, offset 47 gives true, and index 1 at offset 0 gives true.
 */
fun shouldShowFadingTopGlass(
    firstVisibleItemIndex: Int,
    firstVisibleItemScrollOffsetPx: Int,
    thresholdPx: Int
): Boolean = firstVisibleItemIndex > 0 || firstVisibleItemScrollOffsetPx >= thresholdPx
