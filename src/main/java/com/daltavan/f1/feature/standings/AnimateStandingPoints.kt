/*
 * Animates the points counter to targetPoints over 700 ms and suspends until it settles; if
 * another animateTo on the same Animatable interrupts it, this call ends with a
 * CancellationException.
 */
package com.daltavan.f1.feature.standings

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateStandingPoints(
    animatedPoints: Animatable<Float, AnimationVector1D>,
    targetPoints: Float
) {
    animatedPoints.animateTo(
        targetValue = targetPoints,
        animationSpec = tween(
            durationMillis = 700,
            easing = FastOutSlowInEasing
        )
    )
}
