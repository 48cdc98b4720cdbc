/*
 * Draws the news row for items[index] in a lazy list and passes that item to onNewsClick when
 * tapped. Below the row it adds a 12dp spacer and a faint full-width line, unless index is the
 * last index of allDisplayItems.
 */
package com.daltavan.f1.feature.news

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.daltavan.f1.data.remote.NewsItemDto

@Composable
internal fun LazyItemScope.NewsItemContent(
    items: List<NewsItemDto>,
    onNewsClick: (NewsItemDto) -> Unit,
    allDisplayItems: List<*>,
    index: Int,
) {
    // The row comes from items, but the divider check uses allDisplayItems, so index must be valid
    // in items or this throws.
    val item = items[index]
    Column {
        NewsRow(item) { onNewsClick(item) }
        // Divider after every row except the last displayed item
        if (index < allDisplayItems.lastIndex) {
            Spacer(Modifier.height(12.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(Color.White.copy(alpha = 0.12f)),
            )
        }
    }
}
