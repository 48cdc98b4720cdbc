/*
 * Shows the saved custom photo widgets as a horizontal strip of tappable thumbnails above one
 * create button per widget size. Each thumbnail is the store's composite bitmap, loaded again only
 * when the widget's id or updatedAt changes. When that load returns null, the size's placeholder
 * drawable is shown instead. A create button asks the store whether another widget of its size is
 * allowed for this membership state, then calls either onAddWidget or the upgrade callback.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.daltavan.f1.R
import com.daltavan.f1.feature.widgets.custom.CustomWidgetConfig
import com.daltavan.f1.feature.widgets.custom.CustomWidgetSize
import com.daltavan.f1.feature.widgets.custom.CustomWidgetStore

/**
 * The saved custom photo widgets (tap to edit) and one create button per size. Creating past the
 * free limit (CustomWidgetStore.canAdd) runs onGoPlusUnlockClick instead.
 */
@Composable
internal fun CustomWidgetGallerySection(
    widgets: List<CustomWidgetConfig>,
    isMember: Boolean,
    store: CustomWidgetStore,
    onAddWidget: (CustomWidgetSize) -> Unit,
    onEditWidget: (CustomWidgetConfig) -> Unit,
    onGoPlusUnlockClick: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(top = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keying items by id keeps each remembered bitmap attached to its own widget when the
            // list is reordered or an item is removed; LazyRow throws if two widgets share an id.
            items(widgets, key = { it.id }) { config ->
                val bitmap = remember(config.id, config.updatedAt) { store.loadCompositeBitmap(config) }
                // Height is fixed at 120 dp and the width follows the size's aspect ratio (width
                // over height), so a ratio of 2 gives a 240 dp tile. Clip comes before clickable
                // so the ripple stays inside the rounded corners.
                val modifier = Modifier.height(120.dp).aspectRatio(config.size.aspectRatio)
                    .clip(RoundedCornerShape(20.dp)).clickable { onEditWidget(config) }
                if (bitmap != null) {
                    Image(bitmap.asImageBitmap(), config.name, modifier, contentScale = ContentScale.Crop)
                } else {
                    // Used when the composite bitmap could not be loaded, so a widget without a
                    // saved image still gets a tappable tile that opens the editor.
                    Image(painterResource(config.size.placeholderRes), config.name, modifier, contentScale = ContentScale.Crop)
                }
            }
        }
        // Buttons appear in the declaration order of CustomWidgetSize.entries, one per entry.
        CustomWidgetSize.entries.forEach { size ->
            OutlinedButton(
                onClick = { if (store.canAdd(size, isMember)) onAddWidget(size) else onGoPlusUnlockClick() },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            ) {
                // The size part is defaultNameEn as stored, while the action text before it comes
                // from a string resource.
                Text("${stringResource(R.string.custom_widget_create_action)} · ${size.defaultNameEn}", color = Color.White)
            }
        }
    }
}
