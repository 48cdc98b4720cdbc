/*
 * Renders the top bar avatar button from the login flag, the remote avatar URL and a locally held
 * bitmap.
 */
package com.daltavan.f1.feature.widgets

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.daltavan.f1.design.TopBarAvatarButton

class WidgetGalleryTopBarAvatarItem(
    private val isLoggedIn: Boolean,
    private val avatarUrl: String?,
    private val onPersonalCenterClick: () -> Unit,
    private val localAvatar: MutableState<Bitmap?>,
) {
    @Composable
    operator fun invoke() {
        TopBarAvatarButton(
            showAvatar = isLoggedIn,
            avatarUrl = avatarUrl,
            avatarBitmap = localAvatar.value,
            onClick = onPersonalCenterClick,
        )
    }
}
