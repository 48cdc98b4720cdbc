/*
 * Turns the badge rotation value from wherever it stands to -30 over 2000 ms with fast-out-slow-in
 * easing, as a block a coroutine scope can launch.
 */
package com.daltavan.f1.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

internal class AnimateBadgeRotation(
    private val badgeRotation: Animatable<Float, AnimationVector1D>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until -30 is reached, or ends early when another animation on the same
        // Animatable cancels it.
        badgeRotation.animateTo(-30f, tween(durationMillis = 2000, easing = FastOutSlowInEasing))
    }
}
