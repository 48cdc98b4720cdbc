/*
 * Brings the badge rotation back to 0 over a short 350 ms fast-out-slow-in tween, undoing the -30
 * turn of AnimateBadgeRotation.
 */
package com.daltavan.f1.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

internal class ResetBadgeRotation(
    private val badgeRotation: Animatable<Float, AnimationVector1D>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Starting this cancels any running animation on the same Animatable, so it also works
        // mid-turn.
        badgeRotation.animateTo(0f, tween(durationMillis = 350, easing = FastOutSlowInEasing))
    }
}
