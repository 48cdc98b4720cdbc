/*
 * Draws a pull-to-refresh indicator as a Lottie animation that follows the pull while dragging and
 * loops while refreshing. Two effects update shared remembered state: one fires a single
 * long-press haptic when the pull reaches the threshold, and the other keeps the loop running
 * after refreshing ends until a completion delay has passed. The frame shown comes from the
 * looping animation or from the clamped pull progress.
 */
package com.daltavan.f1.design

import androidx.compose.foundation.layout.size
import androidx.compose.material.pullrefresh.PullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import com.daltavan.f1.R
import kotlinx.coroutines.delay

@Composable
fun PullRefreshLottieIndicator(
    refreshing: Boolean,
    state: PullRefreshState,
    modifier: Modifier = Modifier
) {
    val composition by rememberLottieComposition(LottieCompositionSpec.RawRes(R.raw.refresh_logo))
    val haptic = LocalHapticFeedback.current
    var hasVibrated by remember { mutableStateOf(false) }
    var isVisuallyRefreshing by remember { mutableStateOf(false) }
    // Set when refreshing starts and reset to 0L once the visual refresh ends.
    var refreshStartedAt by remember { mutableLongStateOf(0L) }

    // Logic for triggering haptic feedback once threshold is reached (100% = full refresh)
    LaunchedEffect(state.progress) {
        if (state.progress >= 1f && !hasVibrated) {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            hasVibrated = true
        } else if (state.progress < 0.5f) {
            // Re-arms only below half progress, so a pull hovering around the threshold does not
            // vibrate again and again.
            hasVibrated = false
        }
    }

    LaunchedEffect(refreshing) {
        if (refreshing) {
            isVisuallyRefreshing = true
            refreshStartedAt = System.currentTimeMillis()
        } else if (isVisuallyRefreshing) {
            val remainingDelay =
                pullRefreshCompletionDelay(
                    refreshStartedAt,
                    System.currentTimeMillis()
                )
            if (remainingDelay > 0) {
                // If refreshing turns true during this wait, the keyed effect is cancelled and
                // restarted, so the loop keeps playing with a new start time.
                delay(remainingDelay)
            }
            isVisuallyRefreshing = false
            refreshStartedAt = 0L
        }
    }

    val animationState = animateLottieCompositionAsState(
        composition = composition,
        isPlaying = isVisuallyRefreshing,
        iterations = LottieConstants.IterateForever
    )

    // Nothing is drawn when idle with no pull, or while the composition is still loading.
    if (isVisuallyRefreshing || state.progress > 0f) {
        composition?.let {
            LottieAnimation(
                composition = it,
                progress = {
                    if (isVisuallyRefreshing) {
                        animationState.progress
                    } else {
                        // Pull progress can pass 1 when the user pulls beyond the threshold; for
                        // example, 1.4 is shown as the last frame.
                        state.progress.coerceIn(0f, 1f)
                    }
                },
                modifier = modifier.size(64.dp)
            )
        }
    }
}
