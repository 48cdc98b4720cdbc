/*
 * Disconnects the view model when its Compose effect is disposed, on a key change or when leaving
 * composition.
 */
package com.daltavan.f1.feature.livetiming

import androidx.compose.runtime.DisposableEffectResult

class ViewModelDisconnectEffect(
    private val viewModel: LiveTrack3DViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.disconnect()
    }
}
