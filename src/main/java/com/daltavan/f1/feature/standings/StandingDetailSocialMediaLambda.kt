/*
 * Provides a composable icon for the driver detail social media entry, drawn from a platform
 * camera drawable and labelled by the driver_detail_social_media string.
 */
package com.daltavan.f1.feature.standings

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.daltavan.f1.R

/**
 * ColorFilter.tint recolors the drawable's opaque pixels to white at 0.72 alpha, and fillMaxSize
 * with Fit scales it into the caller's bounds without cropping.
 */
internal val StandingDetailSocialMediaIcon: @Composable () -> Unit = {
    Image(
        painter = painterResource(id = android.R.drawable.ic_menu_camera),
        contentDescription = stringResource(R.string.driver_detail_social_media),
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Fit,
        colorFilter = ColorFilter.tint(Color.White.copy(alpha = 0.72f))
    )
}
