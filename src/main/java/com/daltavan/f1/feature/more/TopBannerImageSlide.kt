/*
 * Draws one top-banner slide as a full-size image cropped to fill its bounds, chosen by page
 * index.
 */
package com.daltavan.f1.feature.more

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

private class TopBannerImageSlide(
    private val bannerItems: List<VIPBannerItem>,
) {
    @Composable
    operator fun invoke(page: Int) {
        // An empty list draws nothing. Otherwise page must lie in 0 until bannerItems.size, or the
        // list lookup throws.
        if (bannerItems.isEmpty()) return
        val item = bannerItems[page]
        Image(
            painter = painterResource(item.imageRes),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}
