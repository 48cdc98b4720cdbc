/*
 * Shrinks the badge scale from its current value over 2000 ms with fast-out-slow-in easing, as a
 * block a coroutine scope can launch.
 */
package com.daltavan.f1.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

internal class AnimateBadgeScale(
    private val badgeScale: Animatable<Float, AnimationVector1D>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The target is collapsed size over full size, so a badge laid out at full size ends up
        // drawn at collapsed size; ResetBadgeScale brings it back to 1.
        badgeScale.animateTo(
            GoPlusBadgeCollapsedSize / GoPlusBadgeSize,
            tween(durationMillis = 2000, easing = FastOutSlowInEasing),
        )
    }
}
