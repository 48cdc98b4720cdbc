package com.daltavan.f1.feature.widgets.custom

import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 选图后解码，成功时在主线程更新状态并打开裁剪页。
 */
private suspend fun decodePickedPhoto(
    context: android.content.Context,
    uri: Uri,
    rawPickedBitmap: MutableState<Bitmap?>,
    showCropScreen: MutableState<Boolean>
) {
    // Decode at reduced size
    val bmp = decodeSampledBitmapFromUri(context, uri, 2048)
    // If the decode returns null, nothing changes and the crop screen stays closed.
    if (bmp != null) {
        // The bitmap is set before the crop flag.
        withContext(Dispatchers.Main) {
            rawPickedBitmap.value = bmp
            showCropScreen.value = true
        }
    }
}
