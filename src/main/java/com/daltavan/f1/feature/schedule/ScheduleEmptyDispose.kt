/*
 * A disposable-effect result whose dispose does nothing, for effects needing no cleanup.
 */
package com.daltavan.f1.feature.schedule

import androidx.compose.runtime.DisposableEffectResult

class ScheduleEmptyDispose : DisposableEffectResult {
    override fun dispose() = Unit
}
