/*
 * Releases the render controller when the owning disposable effect leaves composition.
 */
package com.daltavan.f1.feature.livetiming

import androidx.compose.runtime.DisposableEffectResult

internal class LiveTrack3DCanvasDisposeResult(
    private val renderController: Track3DRenderController,
) : DisposableEffectResult {
    override fun dispose() {
        renderController.release()
    }
}
