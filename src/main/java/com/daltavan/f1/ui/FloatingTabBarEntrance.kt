/*
 * Drives the dock's show and hide sequence from one suspend call. Expanding makes the dock fully
 * opaque at once, waits 300 ms, runs the entrance pass and then the settling pass. Collapsing
 * snaps every badge and banner value back to rest without animation, waits 300 ms, then fades the
 * dock out over 150 ms.
 */
package com.daltavan.f1.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

// 展开时显示导航条并依次播放标识动画；收起时先重置标识，再淡出导航条。
suspend fun runFloatingTabBarEntrance(
    dockExpanded: Boolean,
    dockAlpha: Animatable<Float, AnimationVector1D>,
    badgeRotation: Animatable<Float, AnimationVector1D>,
    badgeScale: Animatable<Float, AnimationVector1D>,
    bannerRotation: Animatable<Float, AnimationVector1D>,
    bannerAlpha: Animatable<Float, AnimationVector1D>,
) {
    if (dockExpanded) {
        dockAlpha.snapTo(1f)
        delay(300L)
        // 每个 coroutineScope 都会等待其中启动的角度、缩放和透明度动画全部完成。
        coroutineScope { runFloatingTabBarBadgeAndBannerSequence(badgeRotation, badgeScale, bannerRotation, bannerAlpha) }
        // This starts only after the previous scope returns, so the settling pass never overlaps
        // the entrance pass.
        coroutineScope { launchFloatingTabBarBadgeAndBannerAnimations(badgeRotation, badgeScale, bannerRotation, bannerAlpha) }
    } else {
        // Snapping instead of animating puts the badges at rest immediately, so nothing is still
        // moving while the dock fades.
        badgeRotation.snapTo(0f)
        badgeScale.snapTo(1f)
        bannerRotation.snapTo(0f)
        bannerAlpha.snapTo(0f)
        delay(300L)
        dockAlpha.animateTo(0f, tween(150, easing = FastOutSlowInEasing))
    }
}

// 入场：标识倾斜、缩小，横幅倾斜并淡入（LaunchBadgeAnimations）。
internal suspend fun CoroutineScope.runFloatingTabBarBadgeAndBannerSequence(
    badgeRotation: Animatable<Float, AnimationVector1D>,
    badgeScale: Animatable<Float, AnimationVector1D>,
    bannerRotation: Animatable<Float, AnimationVector1D>,
    bannerAlpha: Animatable<Float, AnimationVector1D>,
) = LaunchBadgeAnimations(badgeRotation, badgeScale, bannerRotation, bannerAlpha)(this)
