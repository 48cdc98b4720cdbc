/*
 * Suspends the caller, then fires the optional callback; with null it just returns after the wait.
 */
package com.daltavan.f1.feature.widgets.custom

import kotlinx.coroutines.delay

internal suspend fun awaitSelectComplete(onSelectComplete: (() -> Unit)?) {
    // 等待 200 毫秒后再通知选择完成。
    delay(200)
    onSelectComplete?.invoke()
}
