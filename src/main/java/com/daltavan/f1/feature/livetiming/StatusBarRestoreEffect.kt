/*
 * When its Compose effect is disposed, shows the status bar again, clears keep-screen-on and
 * requests portrait orientation.
 */
package com.daltavan.f1.feature.livetiming

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class StatusBarRestoreEffect(
    private val activity: Activity?,
) : DisposableEffectResult {
    /**
     * With a null activity, each of the three steps is skipped.
     */
    override fun dispose() {
        activity?.let(::showLiveTrackStatusBar)
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
