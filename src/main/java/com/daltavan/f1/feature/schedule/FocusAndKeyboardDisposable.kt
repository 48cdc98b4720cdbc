/*
 * Cleanup result for a Compose DisposableEffect, run when the effect leaves composition or
 * restarts.
 */
package com.daltavan.f1.feature.schedule

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

private class FocusAndKeyboardDisposable(
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
) : DisposableEffectResult {
    override fun dispose() {
        // force = true drops focus even when the focused node would keep it; a null keyboard
        // controller skips hiding the keyboard.
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
    }
}
