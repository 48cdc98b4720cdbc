/*
 * Moves an Animatable float toward targetDnfs along an 800 ms eased tween.
 */
package com.daltavan.f1.feature.standings

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/**
 * Suspends until the tween finishes; a newer animateTo on the same Animatable cancels this call by
 * throwing CancellationException into it.
 */
suspend fun animateDnfs(animatedDnfs: Animatable<Float, AnimationVector1D>, targetDnfs: Float) {
    animatedDnfs.animateTo(
        targetValue   = targetDnfs,
        animationSpec = tween(durationMillis = 800, easing = FastOutSlowInEasing)
    )
}
