/*
 * Renders a news body string as one lazy-list item of tappable white text. The font family is
 * picked from the text, the markdown is turned into an annotated string with that font, and both
 * are cached across recompositions. A tap looks up a "url" annotation at the tapped character and
 * opens it in a viewer activity, but only for http or https links.
 */
package com.daltavan.f1.feature.news

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.ui.theme.GridOneTypography

internal class NewsBodyItemContent(
    private val content: String,
    private val context: Context,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Recomputed only when content changes, so the font choice is not repeated on every
        // recomposition.
        val bodyFontFamily = remember(content) {
            GridOneTypography.montserratOrMiSans(content)
        }
        // Keyed on both inputs, so a new font also rebuilds the annotated string. The click
        // handler below reads the "url" annotations of this exact instance.
        val annotatedContent = remember(content, bodyFontFamily) {
            buildNewsMarkdownAnnotatedString(content, bodyFontFamily)
        }
        val textStyle =
            TextStyle(
                color = Color.White,
                fontSize = 15.sp,
                lineHeight = 22.5.sp,
                fontFamily = bodyFontFamily,
            )
        // A tap off any link, on a link whose scheme is not http or https, or on an unparsable
        // link does nothing.
        ClickableText(
            text = annotatedContent,
            style = textStyle,
            modifier = Modifier.padding(start = 16.dp, top = 24.dp, end = 16.dp),
            onClick = { offset ->
                annotatedContent
                    .getStringAnnotations(tag = "url", start = offset, end = offset)
                    .firstOrNull()
                    ?.let { annotation -> Uri.parse(annotation.item) }
                    ?.takeIf { it.scheme == "http" || it.scheme == "https" }
                    ?.let { uri ->
                        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    }
            },
        )
    }
}
