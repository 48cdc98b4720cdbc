/*
 * Provides a composable that draws the driver_birth drawable as a decorative image.
 */
package com.daltavan.f1.feature.standings

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.daltavan.f1.R

/**
 * fillMaxSize with ContentScale.Fit makes the image take the caller's bounds and scale uniformly
 * to fit inside them without cropping.
 */
internal val StandingDetailBirthImage: @Composable () -> Unit = {
    Image(
        painter = painterResource(id = R.drawable.driver_birth),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Fit
    )
}
