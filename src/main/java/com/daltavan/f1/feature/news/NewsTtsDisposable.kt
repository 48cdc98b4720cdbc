/*
 * Releases the given NewsTtsController when the owning DisposableEffect is disposed.
 */
package com.daltavan.f1.feature.news

import androidx.compose.runtime.DisposableEffectResult

internal class NewsTtsDisposable(
    private val tts: NewsTtsController,
) : DisposableEffectResult {
    override fun dispose() {
        tts.release()
    }
}
