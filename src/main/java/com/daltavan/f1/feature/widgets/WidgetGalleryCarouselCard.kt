/*
 * Renders one gallery category as a full-width column of text lines over a horizontally scrolling
 * row of tappable preview images. Its parameters come in two alternative pairs, which are merged
 * first. Each drawable id in the merged list is then both painted and handed back unchanged
 * through onDesktopWidgetDetailClick when its image is tapped.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.data.repository.standingsPointsText

/**
 * One gallery category: title, description and a horizontal row of widget previews. A tap on a
 * preview passes its drawable id to onDesktopWidgetDetailClick; a favourite standing shows under
 * the description. Callers name the text and the list either description/drawables or
 * desc/previewResources.
 */
@Composable
fun WidgetGalleryCarouselCard(
    title: String,
    description: String? = null,
    drawables: List<Int>? = null,
    onDesktopWidgetDetailClick: (Int) -> Unit,
    desc: String? = null,
    previewResources: List<Int>? = null,
    favoriteStanding: DriverStanding? = null,
) {
    // description wins whenever it is non-null, even when empty, so description = "" with desc =
    // "Drivers" shows an empty line. desc is used only when description is null, and if both are
    // null the Text still renders with "".
    val text = description ?: desc.orEmpty()
    // The list follows the same precedence, so drawables = emptyList() hides a non-empty
    // previewResources. If both are null, previews is empty and the row has no items.
    val previews = drawables ?: previewResources.orEmpty()
    // The 24dp top padding separates cards stacked in a list. spacedBy(6dp) puts gaps only between
    // children that are actually emitted, so no gap is left when the standing line is absent.
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 16.dp))
        Text(text, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp))
        // The favourite driver's standing, e.g. "P3  Lando Norris  229 PTS".
        favoriteStanding?.let {
            Text(
                "P${it.position}  ${it.driverName}  ${it.points.standingsPointsText()} PTS", color = Color.White,
                fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 16.dp),
            )
        }
        // The 16dp horizontal content padding lines the first preview up with the 16dp inset of
        // the text above. Items still scroll through that padding.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each res must be a drawable id, because painterResource throws for an id it cannot
            // load. In the modifier chain clip comes before clickable, so the tap indication
            // follows the 20dp rounded corners. The fixed 160dp height with ContentScale.Fit lets
            // each preview's width follow its own aspect ratio.
            itemsIndexed(previews) { index, res ->
                Image(
                    painter = painterResource(res),
                    // Names each preview by its category and place, e.g. "Driver 2".
                    contentDescription = "$title ${index + 1}",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .height(160.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .clickable { onDesktopWidgetDetailClick(res) },
                )
            }
        }
    }
}
