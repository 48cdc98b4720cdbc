/*
 * Starts the settling pass that follows the entrance. Badge rotation, badge scale and banner
 * rotation are handed to the Reset helpers, and the banner's alpha fades to 0. Each animation runs
 * in its own child coroutine of the receiver scope, so a caller that wraps this in coroutineScope
 * waits for all four to finish.
 */
package com.daltavan.f1.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 仅在导航展开后的入场阶段启动，四个动画并行执行。
internal fun CoroutineScope.launchFloatingTabBarBadgeAndBannerAnimations(
    badgeRotation: Animatable<Float, AnimationVector1D>,
    badgeScale: Animatable<Float, AnimationVector1D>,
    bannerRotation: Animatable<Float, AnimationVector1D>,
    bannerAlpha: Animatable<Float, AnimationVector1D>,
) {
    // Launching each animation instead of calling them one after another keeps all four running at
    // the same time, and this function returns before any of them completes.
    launch { animateFloatingTabBarBadgeRotation(badgeRotation) }
    launch { animateFloatingTabBarBadgeScale(badgeScale) }
    launch { animateFloatingTabBarBannerRotation(bannerRotation) }
    launch { animateFloatingTabBarBannerAlpha(bannerAlpha) }
}

// 各标识回到静止状态：与 ResetBadgeRotation / ResetBadgeScale / ResetBannerRotation 相同。
internal suspend fun CoroutineScope.animateFloatingTabBarBadgeRotation(
    badgeRotation: Animatable<Float, AnimationVector1D>,
) = ResetBadgeRotation(badgeRotation)(this)

internal suspend fun CoroutineScope.animateFloatingTabBarBadgeScale(
    badgeScale: Animatable<Float, AnimationVector1D>,
) = ResetBadgeScale(badgeScale)(this)

internal suspend fun CoroutineScope.animateFloatingTabBarBannerRotation(
    bannerRotation: Animatable<Float, AnimationVector1D>,
) = ResetBannerRotation(bannerRotation)(this)
