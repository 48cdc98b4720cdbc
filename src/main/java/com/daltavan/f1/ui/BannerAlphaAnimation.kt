/*
 * Suspends while the banner's alpha animates from its current value down to 0 over 350 ms with
 * FastOutSlowInEasing, returning once the animation ends.
 */
package com.daltavan.f1.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateFloatingTabBarBannerAlpha(
    bannerAlpha: Animatable<Float, AnimationVector1D>,
) {
    bannerAlpha.animateTo(
        targetValue = 0f,
        animationSpec = tween(350, easing = FastOutSlowInEasing),
    )
}
