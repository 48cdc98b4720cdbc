/*
 * Suspends until the DNF counter animates from its current value to targetDnfs, using a 700 ms
 * tween that starts fast and eases out near the target.
 */
package com.daltavan.f1.feature.standings

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateStandingDnfs(
    animatedDnfs: Animatable<Float, AnimationVector1D>,
    targetDnfs: Float
) {
    animatedDnfs.animateTo(
        targetValue = targetDnfs,
        animationSpec = tween(
            durationMillis = 700,
            easing = FastOutSlowInEasing
        )
    )
}
