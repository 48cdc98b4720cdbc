/*
 * Fades the banner alpha from its current value up to 1, fully opaque, over 2000 ms with
 * fast-out-slow-in easing, as a block a coroutine scope can launch.
 */
package com.daltavan.f1.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

internal class AnimateBannerAlpha(
    private val bannerAlpha: Animatable<Float, AnimationVector1D>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until alpha reaches 1 or another animation on the same Animatable cancels this
        // one.
        bannerAlpha.animateTo(1f, tween(durationMillis = 2000, easing = FastOutSlowInEasing))
    }
}
