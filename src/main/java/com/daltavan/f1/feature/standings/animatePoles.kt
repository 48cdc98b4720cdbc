/*
 * Drives the poles Animatable to targetPoles with an 800 ms FastOutSlowInEasing tween.
 */
package com.daltavan.f1.feature.standings

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/**
 * The easing covers most of the distance early and slows near the end; for example, going from 0
 * to 10 is well past 5 by the 400 ms midpoint.
 */
suspend fun animatePoles(animatedPoles: Animatable<Float, AnimationVector1D>, targetPoles: Float) {
    animatedPoles.animateTo(
        targetValue   = targetPoles,
        animationSpec = tween(durationMillis = 800, easing = FastOutSlowInEasing)
    )
}
