/*
 * Turns the banner rotation value from where it stands to -30 over 2000 ms with fast-out-slow-in
 * easing, the same length and target as the badge turn.
 */
package com.daltavan.f1.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

internal class AnimateBannerRotation(
    private val bannerRotation: Animatable<Float, AnimationVector1D>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until done; ResetBannerRotation running on the same Animatable cancels it.
        bannerRotation.animateTo(-30f, tween(durationMillis = 2000, easing = FastOutSlowInEasing))
    }
}
