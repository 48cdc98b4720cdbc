/*
 * Draws a right-aligned source credit, a small link icon plus a one-line label, as a lazy-list
 * item. The label text comes from source, while the link target comes from news.originalUrl. The
 * URL is parsed and kept only if its scheme is http or https, and the row is clickable only in
 * that case. A tap opens the URL in a viewer activity.
 */
package com.daltavan.f1.feature.news

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import com.daltavan.f1.data.remote.NewsItemDto
import com.daltavan.f1.ui.theme.GridOneTypography

internal class NewsSourceItemContent(
    private val news: NewsItemDto,
    private val context: Context,
    private val source: String,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // A null originalUrl, or any scheme other than http or https, yields null here, and that
        // disables the click.
        val sourceUri = news.originalUrl
            ?.let(Uri::parse)
            ?.takeIf { it.scheme == "http" || it.scheme == "https" }
        // With Arrangement.End, the icon and label sit against the trailing edge, and the tap
        // target still spans the full padded width.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 24.dp, end = 16.dp)
                    .clickable(enabled = sourceUri != null) {
                        // This runs only when enabled, which means sourceUri is non-null at this
                        // point.
                        context.startActivity(Intent(Intent.ACTION_VIEW, sourceUri))
                    },
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative, so it has no content description; the label carries the
            // meaning.
            Image(
                painter = painterResource(id = R.drawable.news_source_link),
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.width(4.dp))
            // A long source name is cut to one line with an ellipsis. The font family is picked
            // from the source text itself, just as the body picks its font from the body text.
            Text(
                text = source,
                color = Color(0xFF888888),
                fontSize = 11.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = GridOneTypography.montserratOrMiSans(source),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                softWrap = false,
            )
        }
    }
}
