/*
 * Animates the podiums Animatable to targetPodiums with the same fixed 800 ms tween as its sibling
 * functions.
 */
package com.daltavan.f1.feature.standings

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/**
 * Begins from whatever value the Animatable currently holds, so a call made mid-animation carries
 * on from there instead of restarting at zero.
 */
suspend fun animatePodiums(animatedPodiums: Animatable<Float, AnimationVector1D>, targetPodiums: Float) {
    animatedPodiums.animateTo(
        targetValue   = targetPodiums,
        animationSpec = tween(durationMillis = 800, easing = FastOutSlowInEasing)
    )
}
