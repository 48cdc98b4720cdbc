/*
 * Renders one cell of a lazy grid in which the user picks a saved custom widget configuration.
 * CustomWidgetPickerItem is the entry point: it wraps the selected id in a state holder, builds a
 * CustomWidgetPickerGridItem from the list, grid dimensions, store and styling, and invokes it for
 * one index. The cell shows the config's composite bitmap from the store, or the size's
 * placeholder drawable when none loads. It also draws separator lines, a numbered label and a
 * check badge when the config id matches the selection. Tapping the cell passes its config to the
 * select lambda.
 */
package com.daltavan.f1.feature.widgets.custom

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import com.daltavan.f1.ui.theme.GridOneFonts

/**
 * Holds everything one grid cell needs; columnsCount and totalRows must describe the grid's real
 * layout, since the edge tests in invoke derive row and column from the index alone.
 */
internal class CustomWidgetPickerGridItem(
    private val items: List<CustomWidgetConfig>,
    private val columnsCount: Int,
    private val totalRows: Int,
    private val selectConfig: (CustomWidgetConfig) -> Unit,
    private val selectedConfigId: MutableState<String?>,
    private val store: CustomWidgetStore,
    private val hairlineColor: Color,
    private val size: CustomWidgetSize
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // items must contain index, or this lookup throws.
        val config = items[index]
        val selected = config.id == selectedConfigId.value
        // Example with columnsCount 3, totalRows 2 and index 5: 5 % 3 = 2 marks the last column,
        // and 5 / 3 = 1 marks the last row, so that cell draws no separators.
        val isLastColumn = index % columnsCount == columnsCount - 1
        val isLastRow = index / columnsCount == totalRows - 1
        // Keying on updatedAt as well as id reloads the bitmap after a config is edited, and
        // otherwise avoids reloading it on every recomposition.
        val bitmap: Bitmap? = remember(config.id, config.updatedAt) {
            store.loadCompositeBitmap(config)
        }
        // Grid separators: right edge unless last column, bottom edge unless last row
        val hairline: DrawScope.() -> Unit = remember(isLastColumn, isLastRow) {
            {
                // Inside this DrawScope lambda, size is the draw area's size, not the
                // CustomWidgetSize field, so the lines follow the cell's measured bounds.
                if (!isLastColumn) {
                    drawLine(hairlineColor, Offset(size.width, 0f), Offset(size.width, size.height))
                }
                if (!isLastRow) {
                    drawLine(hairlineColor, Offset(0f, size.height), Offset(size.width, size.height))
                }
            }
        }
        // Remembering the click lambda keeps the same instance across recompositions until the
        // callback or config changes.
        val onSelect: () -> Unit = remember(selectConfig, config) {
            { selectConfig(config) }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .drawBehind(hairline)
                .clickable(onClick = onSelect)
                .background(if (selected) Color.White.copy(alpha = 0.1f) else Color.Transparent)
                .padding(10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(size.aspectRatio)
                        .clip(RoundedCornerShape(16.dp)),
                    contentAlignment = Alignment.TopStart
                ) {
                    if (bitmap != null) {
                        Image(
                            bitmap = bitmap.asImageBitmap(),
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize()
                        )
                    } else {
                        // A null bitmap from the store falls back to the placeholder drawable for
                        // this widget size.
                        Image(
                            painter = painterResource(size.placeholderRes),
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
                // The label number is one-based, so index 0 shows as 1.
                Text(
                    text = stringResource(R.string.custom_widget_theme_prefix, index + 1),
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = GridOneFonts.miSans,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The badge is a second child of the outer Box aligned to its top-end corner, so it
            // overlays the preview instead of taking space in the Column.
            if (selected) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFFFDB25)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = null,
                        tint = Color(0xFF1A1A1A),
                        modifier = Modifier.size(11.dp)
                    )
                }
            }
        }
    }
}

@Composable
internal fun LazyGridItemScope.CustomWidgetPickerItem(
    index: Int,
    availableWidgets: List<CustomWidgetConfig>,
    columns: Int,
    rowCount: Int,
    onConfigSelected: (String) -> Unit,
    selectedConfigId: String?,
    store: CustomWidgetStore,
    hairlineColor: Color,
    size: CustomWidgetSize
) {
    // Each call builds a fresh item and state holder from the current selectedConfigId, so the
    // selection shown follows the caller's parameter. A tap builds a CustomWidgetSelectAction from
    // onConfigSelected and the tapped config, then invokes it.
    val item = CustomWidgetPickerGridItem(
        availableWidgets, columns, rowCount, { CustomWidgetSelectAction(onConfigSelected, it)() },
        androidx.compose.runtime.mutableStateOf(selectedConfigId), store, hairlineColor, size
    )
    // invoke is a member extension on LazyGridItemScope, so calling it needs item as a receiver
    // alongside the enclosing grid scope.
    with(item) { invoke(index) }
}
