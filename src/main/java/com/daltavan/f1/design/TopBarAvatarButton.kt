/*
 * Draws a 36 dp clickable top-bar button. When avatars are on, it shows the user's avatar inside a
 * dark translucent GlassSurface; when they are off, it shows a settings icon. The avatar source is
 * chosen by priority: a local Bitmap first, then a non-blank remote URL loaded through Coil, then
 * the bundled pc_avatar drawable. Every branch uses the same content description and the same
 * onClick.
 */
package com.daltavan.f1.design

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import com.daltavan.f1.R

@Composable
fun TopBarAvatarButton(
    showAvatar: Boolean,
    avatarUrl: String? = null,
    avatarBitmap: Bitmap? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // showAvatar alone decides the branch, and avatarUrl and avatarBitmap are ignored when it is
    // false.
    if (showAvatar) {
        // The 18.dp corner radius is half of the 36.dp size, and the caller's modifier is applied
        // before size and clickable.
        GlassSurface(
            modifier = modifier
                .size(36.dp)
                .clickable(onClick = onClick),
            cornerRadius = 18.dp,
            color = Color.Black.copy(alpha = 0.42f)
        ) {
            val localAvatar = avatarBitmap
            val url = avatarUrl
            // The 2 dp padding comes before the circular clip, so a thin band of the surface stays
            // visible around the image.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(2.dp)
                    .clip(CircleShape),
                contentAlignment = Alignment.Center
            ) {
                when {
                    // A bitmap wins even when a URL is also given.
                    localAvatar != null -> {
                        Image(
                            bitmap = localAvatar.asImageBitmap(),
                            contentDescription = stringResource(R.string.personal_center_title),
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }
                    // isNullOrBlank sends null, empty and whitespace-only URLs to the default
                    // branch. While the request loads, or if it fails, Coil shows the same
                    // pc_avatar drawable, so the button then looks as it does with no URL.
                    !url.isNullOrBlank() -> {
                        Image(
                            painter = rememberAsyncImagePainter(
                                url,
                                placeholder = painterResource(R.drawable.pc_avatar),
                                error = painterResource(R.drawable.pc_avatar)
                            ),
                            contentDescription = stringResource(R.string.personal_center_title),
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }
                    else -> {
                        Image(
                            painter = painterResource(R.drawable.pc_avatar),
                            contentDescription = stringResource(R.string.personal_center_title),
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }
                }
            }
        }
    } else {
        // Without a surface, the settings icon uses Fit instead of Crop, so the whole drawable
        // shows uncropped within 36 dp.
        Image(
            painter = painterResource(id = R.drawable.setting),
            contentDescription = stringResource(R.string.personal_center_title),
            modifier = modifier
                .size(36.dp)
                .clickable(onClick = onClick),
            contentScale = ContentScale.Fit
        )
    }
}
