package com.daltavan.f1.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState

/**
 * True while motion is wanted ([active]) and the host is resumed, so animated backgrounds and
 * artwork stop when the screen is paused or covered.
 */
@Composable
fun rememberCircuitMotionActive(active: Boolean): Boolean {
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    return active && lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
}
