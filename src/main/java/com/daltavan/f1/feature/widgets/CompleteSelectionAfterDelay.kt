package com.daltavan.f1.feature.widgets

import kotlinx.coroutines.delay

private suspend fun completeSelectionAfterDelay(
    onSelectComplete: (() -> Unit)?,
    onBack: () -> Unit,
) {
    // Waits 250 ms; if the coroutine is cancelled, neither callback runs.
    delay(250L)
    // Falls back to onBack when no completion callback is given.
    (onSelectComplete ?: onBack)()
}
