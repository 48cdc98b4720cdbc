/*
 * Holds the hero aspect ratios and the height rule shared by news images.
 */
package com.daltavan.f1.feature.news

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal const val NewsDetailHeroAspectRatio = 1.7727273f
internal const val NewsListHeroAspectRatio = 1.5565218f
internal val NewsHeroMaxHeight = 360.dp

/**
 * Width divided by ratio, capped; for example, 700dp / 1.7727273 ≈ 394.9dp, which becomes 360dp.
 */
internal fun newsHeroHeight(
    availableWidth: Dp,
    aspectRatio: Float,
): Dp = (availableWidth / aspectRatio).coerceAtMost(maximumValue = NewsHeroMaxHeight)
