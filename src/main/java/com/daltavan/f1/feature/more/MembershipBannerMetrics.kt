/*
 * Bundles layout measurements for a membership banner, with sizes in dp.
 */
package com.daltavan.f1.feature.more

data class MembershipBannerMetrics(
    val isWideBanner: Boolean,
    val bannerHeightDp: Float,
    val artworkWidthDp: Float,
    val needsLeftFade: Boolean,
)
