/*
 * Tries to save the support QR code, then sets the alert text to a success or failure string and
 * raises the alert flag.
 */
package com.daltavan.f1.feature.more

import android.content.Context
import androidx.compose.runtime.MutableState
import com.daltavan.f1.R
import kotlinx.coroutines.CoroutineScope

internal class WechatSaveAlertAction(private val context: Context, private val wechatSaveAlertMessage: MutableState<String>, private val showingWechatSaveAlert: MutableState<Boolean>) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val hasSucceeded = saveWechatSupportQRCode(context = context);
        // The message is set before the flag, so the alert already has the matching text when it
        // becomes visible.
        wechatSaveAlertMessage.value = context.getString(if (hasSucceeded) R.string.wechat_save_success else R.string.wechat_save_failure);
        showingWechatSaveAlert.value = true;
    }
}
