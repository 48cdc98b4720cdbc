/*
 * Stores a camera bitmap as the avatar, puts it into the shared avatar state, then shows a
 * confirmation toast on the main thread.
 */
package com.daltavan.f1.feature.more

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.daltavan.f1.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CameraAvatarUpdate(private val context: Context, private val bitmap: Bitmap, private val localAvatar: MutableState<Bitmap?>) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The store call runs before the state update, so the avatar shown changes only after
        // saving returns.
        AvatarLocalStore.save(context = context, bitmap = bitmap);
        localAvatar.value = bitmap;
        (withContext(context = Dispatchers.Main) {
            Toast.makeText(context, context.getString(R.string.personal_center_avatar_updated), Toast.LENGTH_SHORT).show();
        });
    }
}
