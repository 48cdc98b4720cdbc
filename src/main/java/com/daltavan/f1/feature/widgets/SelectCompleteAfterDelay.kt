/*
 * Waits 250 ms, then calls onSelectComplete, or onBack when that is null.
 */
package com.daltavan.f1.feature.widgets

import kotlinx.coroutines.delay

internal suspend fun selectCompleteAfterDelay(
    onSelectComplete: (() -> Unit)?,
    onBack: () -> Unit,
) {
    delay(250L)
    (onSelectComplete ?: onBack).invoke()
}
