/*
 * Tracks a horizontal drag on the top banner and asks a caller-supplied step function whether the
 * accumulated movement counts as a swipe. The function takes total dx, total dy and a threshold,
 * and returns whether it acted. It is read through State on each call, so the newest lambda is
 * used.
 */
package com.daltavan.f1.feature.more

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.detectTopBannerSwipe(
    quickFlickThresholdPx: Float,
    latestOnSwipeStep: State<(Float, Float, Float) -> Boolean>,
    swipeThresholdPx: Float,
) {
    var totalDx = 0f
    var totalDy = 0f
    var hasCrossedThreshold = false

    detectHorizontalDragGestures(
        onDragStart = {
            totalDx = 0f
            totalDy = 0f
            hasCrossedThreshold = false
        },
        onDragEnd = {
            if (!hasCrossedThreshold) {
                // Only a drag that never crossed swipeThresholdPx gets this final check, against
                // the quick-flick threshold.
                latestOnSwipeStep.value(totalDx, totalDy, quickFlickThresholdPx)
            }
            totalDx = 0f
            totalDy = 0f
            hasCrossedThreshold = false
        },
        onDragCancel = {
            totalDx = 0f
            totalDy = 0f
            hasCrossedThreshold = false
        },
        onHorizontalDrag = { change, dragAmount ->
            val dragAmountY = change.position.y - change.previousPosition.y
            change.consume()
            totalDx += dragAmount
            totalDy += dragAmountY
            if (!hasCrossedThreshold && latestOnSwipeStep.value(totalDx, totalDy, swipeThresholdPx)) {
                // After a move returns true, later moves in the same drag are not checked. For
                // example, steps of 10 and 15 px hand 25 px to the second call.
                hasCrossedThreshold = true
            }
        },
    )
}
