/*
 * Starts the four 2000 ms badge and banner entrance animations at once, each in its own coroutine
 * in the caller's scope, and hands back the banner fade job.
 */
package com.daltavan.f1.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class LaunchBadgeAnimations(
    private val badgeRotation: Animatable<Float, AnimationVector1D>,
    private val badgeScale: Animatable<Float, AnimationVector1D>,
    private val bannerRotation: Animatable<Float, AnimationVector1D>,
    private val bannerAlpha: Animatable<Float, AnimationVector1D>,
) : suspend (CoroutineScope) -> Job {
    override suspend fun invoke(scope: CoroutineScope): Job {
        // Each launch returns at once without waiting, so the four animations run side by side
        // rather than one after another.
        scope.launch(block = AnimateBadgeRotation(badgeRotation))
        scope.launch(block = AnimateBadgeScale(badgeScale))
        scope.launch(block = AnimateBannerRotation(bannerRotation))
        // Only the alpha job is returned, so joining it waits just for the fade and cancelling it
        // leaves the other three running; all share duration and easing, so they finish at about
        // the same time.
        return scope.launch(block = AnimateBannerAlpha(bannerAlpha))
    }
}
