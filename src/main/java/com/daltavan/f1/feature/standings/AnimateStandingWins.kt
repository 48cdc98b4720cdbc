/*
 * Drives the wins counter to targetWins with a 700 ms FastOutSlowIn tween, suspending the calling
 * coroutine, which must stay active for the animation to complete.
 */
package com.daltavan.f1.feature.standings

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateStandingWins(
    animatedWins: Animatable<Float, AnimationVector1D>,
    targetWins: Float
) {
    animatedWins.animateTo(
        targetValue = targetWins,
        animationSpec = tween(
            durationMillis = 700,
            easing = FastOutSlowInEasing
        )
    )
}
