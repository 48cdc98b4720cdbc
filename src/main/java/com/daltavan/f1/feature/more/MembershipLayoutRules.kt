/*
 * Pure rules for the membership banner carousel, with no Compose state. One maps a finished drag
 * to the next looping banner index. The other maps available width and orientation to banner
 * height and width limits. All sizes are Float dp values.
 */
package com.daltavan.f1.feature.more

import androidx.compose.runtime.Immutable
import kotlin.math.abs
import kotlin.math.min
import kotlin.ranges.coerceAtLeast

internal const val MEMBERSHIP_BANNER_SWIPE_THRESHOLD_DP = 28f
internal const val MEMBERSHIP_BANNER_QUICK_FLICK_THRESHOLD_DP = 16f
internal const val MEMBERSHIP_BANNER_WIDE_THRESHOLD_DP = 440f

/**
 * 更多页会员轮播的尺寸规则：
 * - 在大屏或横屏下使用宽横幅，固定参考高度并限制最大宽度；
 * - 其他情况按宽度等比例缩放。
 */
@Immutable
internal data class MembershipBannerMetrics(
    val useWideBanner: Boolean,
    val heightDp: Float,
    val maxWidthDp: Float?,
    val needsHorizontalClamp: Boolean,
)

/**
 * Example: index 2 of 3 with dx -40 and dy 10. 40 is at least 28 and more than 11.5, so the step
 * is +1 and the index wraps to 0.
 */
internal fun resolveBannerIndexAfterSwipe(
    currentIndex: Int,
    itemCount: Int,
    dragDeltaX: Float,
    dragDeltaY: Float = 0f,
    minSwipeDistance: Float = MEMBERSHIP_BANNER_SWIPE_THRESHOLD_DP,
): Int {
    /**
     * With zero or one item, the current index is only clamped at zero, not wrapped.
     */
    if (itemCount <= 1) return currentIndex.coerceAtLeast(0)
    /**
     * Wraps negative or too-large indexes into range, e.g. -1 with 3 items gives 2.
     */
    val normalizedIndex = ((currentIndex % itemCount) + itemCount) % itemCount
    if (!dragDeltaX.isFinite() || !dragDeltaY.isFinite() || !minSwipeDistance.isFinite()) {
        return normalizedIndex
    }
    /**
     * Requires the horizontal movement to exceed 1.15 times the vertical, so mostly vertical
     * scrolls don't change the banner.
     */
    if (abs(dragDeltaX) < minSwipeDistance || abs(dragDeltaX) <= abs(dragDeltaY) * 1.15f) {
        return normalizedIndex
    }
    val step = if (dragDeltaX < 0f) 1 else -1
    return ((normalizedIndex + step) + itemCount) % itemCount
}

internal const val MEMBERSHIP_BANNER_REFERENCE_HEIGHT_DP = 374f
internal const val MEMBERSHIP_BANNER_REFERENCE_WIDTH_DP = 393f

// CTA 按钮的最大宽度（dp）。
internal const val MEMBERSHIP_CTA_MAX_WIDTH_DP = 326f

internal fun computeMembershipBannerMetrics(
    availableWidthDp: Float,
    isLandscape: Boolean,
): MembershipBannerMetrics {
    // Zero, negative, NaN or infinite widths fall back to the 393dp reference width.
    val safeWidth = if (availableWidthDp.isFinite() && availableWidthDp > 0f) {
        availableWidthDp
    } else {
        MEMBERSHIP_BANNER_REFERENCE_WIDTH_DP
    }
    val useWideBanner = safeWidth > MEMBERSHIP_BANNER_WIDE_THRESHOLD_DP || isLandscape
    val height = if (useWideBanner) {
        MEMBERSHIP_BANNER_REFERENCE_HEIGHT_DP
    } else {
        // Keeps the reference aspect ratio, e.g. a 360dp width gives about 342.6dp of height.
        safeWidth * (MEMBERSHIP_BANNER_REFERENCE_HEIGHT_DP / MEMBERSHIP_BANNER_REFERENCE_WIDTH_DP)
    }
    val maxWidth = if (useWideBanner) min(safeWidth, MEMBERSHIP_BANNER_REFERENCE_WIDTH_DP) else safeWidth
    // Example: 600dp wide gives a 393dp max width and needs clamping. Landscape at 380dp keeps
    // 380dp and does not. The 1dp slack ignores rounding.
    val requiresClamp = (useWideBanner && safeWidth > maxWidth + 1f)
    return MembershipBannerMetrics(
        useWideBanner = useWideBanner,
        heightDp = height,
        maxWidthDp = maxWidth,
        needsHorizontalClamp = requiresClamp,
    )
}
