/*
 * Returns the stored tween spec for a Dp animation driven by a Boolean transition.
 */
package com.daltavan.f1.feature.livetiming

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.TweenSpec
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

internal class Track3DTrackWidthSpec(
    private val transitionSpec: TweenSpec<Dp>,
) {
    /**
     * The segment is never read, so both directions use one timing.
     */
    context(_: Transition.Segment<Boolean>)
    @Composable
    operator fun invoke(): FiniteAnimationSpec<Dp> = transitionSpec
}
