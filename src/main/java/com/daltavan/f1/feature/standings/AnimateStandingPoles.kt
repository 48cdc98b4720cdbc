/*
 * Tweens animatedPoles from wherever it currently stands to targetPoles in 700 ms, quick at the
 * start and slowing at the end, and returns only once the animation finishes.
 */
package com.daltavan.f1.feature.standings

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateStandingPoles(
    animatedPoles: Animatable<Float, AnimationVector1D>,
    targetPoles: Float
) {
    animatedPoles.animateTo(
        targetValue = targetPoles,
        animationSpec = tween(
            durationMillis = 700,
            easing = FastOutSlowInEasing
        )
    )
}
