/*
 * Draws a pull-to-refresh icon that turns with pull progress, vibrates once when the pull reaches
 * the trigger point, and spins five full turns each time a refresh starts. Three effects share the
 * remembered angle and flags. The progress effect snaps the angle while no spin is running, the
 * refreshing effect counts refresh starts, and the counter effect runs the spin and then hides the
 * icon.
 */
package com.daltavan.f1.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.size
import androidx.compose.material.pullrefresh.PullRefreshState
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.daltavan.f1.R

@Composable
fun RefreshIconIndicator(
    refreshing: Boolean,
    state: PullRefreshState,
    modifier: Modifier = Modifier
) {
    // The angle in degrees is never reset, so each spin continues from the current angle.
    val angle = remember { Animatable(0f) }
    var spinning by remember { mutableStateOf(false) }
    // Set after a spin ends so the icon stays hidden even while progress is above zero; the next
    // pull or spin clears it.
    var forceHide by remember { mutableStateOf(false) }
    val haptic = LocalHapticFeedback.current
    var didVibrate by remember { mutableStateOf(false) }

    // 触发阈值震动 + 下拉时旋转跟随进度
    LaunchedEffect(state.progress) {
        if (state.progress >= 1.0f && !didVibrate) {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            didVibrate = true
        }
        // Re-arms the vibration only below half progress, so small moves around 1.0 don't vibrate
        // again.
        if (state.progress < 0.5f) didVibrate = false
        if (state.progress > 0f && !spinning) {
            forceHide = false
            // For example, progress 0.25 gives 90 degrees. This is skipped while spinning so it
            // cannot cut into the spin.
            angle.snapTo(state.progress * 360f)
        }
    }

    var refreshCount by remember { mutableStateOf(0) }

    // 每次 refreshing 变 true 就递增计数
    LaunchedEffect(refreshing) {
        // Only a change to true counts, since the effect reruns only when refreshing changes.
        if (refreshing) refreshCount++
    }

    // refreshCount 变化 = 事件发生，和 refreshing 无关
    LaunchedEffect(refreshCount) {
        if (refreshCount > 0) {
            spinning = true
            forceHide = false
            // 1800 degrees is five turns in 600 ms. A new count cancels this run and restarts the
            // spin from the current angle.
            angle.animateTo(
                targetValue = angle.value + 1800f,
                animationSpec = tween(600)
            )
            spinning = false
            forceHide = true
        }
    }

    if (!forceHide && (spinning || state.progress > 0f)) {
        Icon(
            painter = painterResource(R.drawable.tair),
            contentDescription = stringResource(R.string.common_retry),
            modifier = modifier
                .size(24.dp)
                .rotate(angle.value),
            tint = Color.White
        )
    }
}
