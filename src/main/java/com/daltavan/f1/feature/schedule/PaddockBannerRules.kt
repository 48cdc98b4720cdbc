/*
 * Stateless dp layout rules for a banner floating above the tab bar, a marquee title, and frame
 * math for a scrolling tiled marquee; the clamped frame delta fits advancePhase's deltaSeconds.
 */
package com.daltavan.f1.feature.schedule

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.daltavan.f1.ui.floatingTabBarBottomPadding
import com.daltavan.f1.ui.FloatingTabBarHeight
import kotlin.math.ceil
import kotlin.math.max

object PaddockBannerRules {
    internal val bannerHeight: Dp
        get() = BannerHeight

    /**
     * Example: a 400dp viewport minus 40dp of margins is 360dp, capped to 353dp; anything under
     * 40dp gives 0dp.
     */
    fun resolveBannerWidth(viewportWidth: Dp): Dp = (viewportWidth - HorizontalMargin * 2).coerceAtLeast(0.dp).coerceAtMost(MaxBannerWidth)

    fun resolveBannerBottomOffset(navigationBarInset: Dp): Dp = floatingTabBarBottomPadding(navigationBarInset) + FloatingTabBarHeight + BannerTabBarGap

    fun resolveUpcomingListBottomPadding(navigationBarInset: Dp, bannerVisible: Boolean, fallbackPadding: Dp): Dp =
        if (!bannerVisible) {
            fallbackPadding
        } else {
            // The banner's bottom offset plus its height plus a gap, so the list ends above the
            // banner.
            resolveBannerBottomOffset(navigationBarInset) + BannerHeight + BannerListBottomGap
        }

    fun resolveMarqueeTitle(
        raceName: String,
        sessionName: String?,
        isActive: Boolean,
        ongoingLabel: String,
    ): String {
        val trimmedRaceName = raceName.trim()
        val trimmedSession = sessionName?.trim().orEmpty()
        return when {
            // An active session takes precedence, e.g. "Qualifying · " followed by ongoingLabel; a
            // blank session falls back to the race name alone.
            isActive && trimmedSession.isNotEmpty() -> "$trimmedSession · $ongoingLabel"
            trimmedSession.isNotEmpty() && trimmedRaceName.isNotEmpty() -> "$trimmedRaceName · $trimmedSession"
            trimmedSession.isNotEmpty() -> trimmedSession
            else -> trimmedRaceName
        }
    }

    /**
     * Converts nanoseconds to seconds, capped at 0.05s, so a 200ms stall advances only 50ms'
     * worth; non-positive deltas give 0.
     */
    fun clampFrameDeltaSeconds(deltaNanos: Long): Float =
        if (deltaNanos <= 0L) {
            0f
        } else {
            (deltaNanos / 1_000_000_000f).coerceIn(0f, 0.05f)
        }

    fun tileCount(containerWidthPx: Float, unitWidthPx: Float): Int =
        if (unitWidthPx <= 0f || containerWidthPx <= 0f) {
            2
        } else {
            // The extra tile covers the partial one exposed while scrolling: 1000px / 300px gives
            // ceil 4 + 1 = 5, never fewer than 2.
            max(2, ceil(containerWidthPx / unitWidthPx).toInt() + 1)
        }

    fun advancePhase(
        currentPhasePx: Float,
        unitWidthPx: Float,
        deltaSeconds: Float,
        speedPxPerSec: Float,
    ): Float {
        if (unitWidthPx <= 0f || speedPxPerSec <= 0f || deltaSeconds <= 0f) {
            return currentPhasePx
        }
        val wrapped = (currentPhasePx + (deltaSeconds * speedPxPerSec)) % unitWidthPx
        // Kotlin's % keeps the dividend's sign, so a negative result is shifted into [0,
        // unitWidthPx).
        return if (wrapped < 0f) wrapped + unitWidthPx else wrapped
    }

    private val MaxBannerWidth = 353.dp
    private val BannerHeight = 50.dp
    private val HorizontalMargin = 20.dp
    private val BannerTabBarGap = 12.dp
    private val BannerListBottomGap = 16.dp
}
