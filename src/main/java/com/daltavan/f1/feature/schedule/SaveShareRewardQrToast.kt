/*
 * Saves the share-reward QR image on the IO dispatcher, then shows a short toast whose text
 * depends on the Boolean returned by saveShareRewardQr.
 */
package com.daltavan.f1.feature.schedule

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.daltavan.f1.R
import com.daltavan.f1.screenshot.ScreenshotCaptureCoordinator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveShareRewardQrToast(
    screenshotCaptureCoordinator: ScreenshotCaptureCoordinator,
    context: Context,
    isSaving: MutableState<Boolean>,
) {
    val saved = try {
        withContext(Dispatchers.IO) {
            saveShareRewardQr(context)
        }
    } finally {
        // This runs even when the save throws or is cancelled, so isSaving is reset and
        // suppressMediaStoreCapture is still called; the exception then propagates and no toast is
        // shown.
        screenshotCaptureCoordinator.suppressMediaStoreCapture("share reward QR save completed")
        isSaving.value = false
    }

    Toast.makeText(
        context,
        context.getString(
            if (saved) {
                R.string.share_promotion_save_success
            } else {
                R.string.share_promotion_save_failure
            },
        ),
        Toast.LENGTH_SHORT,
    ).show()
}
