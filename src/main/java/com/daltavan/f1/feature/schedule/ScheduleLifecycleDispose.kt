/*
 * A disposable-effect result that, on dispose, removes the given observer from the owner's
 * lifecycle, so it stops getting lifecycle events once the effect leaves.
 */
package com.daltavan.f1.feature.schedule

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ScheduleLifecycleDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
