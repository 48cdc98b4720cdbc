/*
 * Decodes the image behind a picked content URI. When decoding succeeds, it stores the image as
 * the avatar, updates the shared avatar state and shows a toast on the main thread.
 */
package com.daltavan.f1.feature.more

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.daltavan.f1.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PhotoPickerAvatarUpdate(private val context: Context, private val uri: Uri, private val localAvatar: MutableState<Bitmap?>) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Any exception from opening or decoding becomes null, as does a null stream or data that
        // decodeStream cannot read.
        var bitmap: Bitmap? = runCatching {
            // use closes the stream even when decoding throws.
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) };
        }.getOrNull();
        // On null nothing is saved and no toast appears, so a failed pick stays silent.
        if (bitmap != null) {
            AvatarLocalStore.save(context = context, bitmap = bitmap);
            localAvatar.value = bitmap;
            (withContext(context = Dispatchers.Main) {
                Toast.makeText(context, context.getString(R.string.personal_center_avatar_updated), Toast.LENGTH_SHORT)
                    .show();
            });
        }
    }
}
