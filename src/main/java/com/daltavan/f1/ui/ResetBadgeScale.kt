/*
 * Brings the badge scale back to 1, full size, over a short 350 ms fast-out-slow-in tween, undoing
 * the shrink of AnimateBadgeScale.
 */
package com.daltavan.f1.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

internal class ResetBadgeScale(
    private val badgeScale: Animatable<Float, AnimationVector1D>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Starting this cancels a running shrink on the same Animatable, so it also works
        // mid-animation.
        badgeScale.animateTo(1f, tween(durationMillis = 350, easing = FastOutSlowInEasing))
    }
}
