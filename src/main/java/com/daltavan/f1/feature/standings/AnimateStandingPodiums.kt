/*
 * Moves animatedPodiums to targetPodiums over 700 ms with FastOutSlowInEasing and suspends the
 * caller until it is done; a restart mid-run begins from the current value, not the old start.
 */
package com.daltavan.f1.feature.standings

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateStandingPodiums(
    animatedPodiums: Animatable<Float, AnimationVector1D>,
    targetPodiums: Float
) {
    animatedPodiums.animateTo(
        targetValue = targetPodiums,
        animationSpec = tween(
            durationMillis = 700,
            easing = FastOutSlowInEasing
        )
    )
}
