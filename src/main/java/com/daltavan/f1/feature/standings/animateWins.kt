/*
 * Tweens the wins Animatable to targetWins in 800 ms, matching the other standings animate
 * functions.
 */
package com.daltavan.f1.feature.standings

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/**
 * The value stays a Float throughout the tween, so between whole-number targets such as 2 and 3 it
 * passes through fractions like 2.5.
 */
suspend fun animateWins(animatedWins: Animatable<Float, AnimationVector1D>, targetWins: Float) {
    animatedWins.animateTo(
        targetValue   = targetWins,
        animationSpec = tween(durationMillis = 800, easing = FastOutSlowInEasing)
    )
}
