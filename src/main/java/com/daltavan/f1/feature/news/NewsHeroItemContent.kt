/*
 * Shows the article's hero image as a lazy-list item. It spans the full width, and its height
 * comes from the detail aspect ratio, capped by newsHeroHeight. It is cropped into a rounded
 * rectangle over a faint white backdrop.
 */
package com.daltavan.f1.feature.news

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

internal class NewsHeroItemContent(
    private val url: String,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The top padding does not narrow the box, so maxWidth is the full available width that
        // feeds the height calculation.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
            val heroHeight = newsHeroHeight(maxWidth, NewsDetailHeroAspectRatio)
            // Crop fills the fixed box and trims whatever overflows. The background is applied
            // after the clip, so the translucent fill has the same rounded corners and shows
            // wherever no image is drawn.
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(heroHeight)
                        .clip(RoundedCornerShape(2.dp))
                        .background(Color.White.copy(alpha = 0.06f)),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
