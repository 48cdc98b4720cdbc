/*
 * Shows a full-screen picker of saved custom widget configurations of one size, lets the user
 * choose one, and records that choice. CustomWidgetPickerScreen reads configurations from the
 * shared CustomWidgetStore flow and filters them by size and membership. It lays them out in a
 * fixed-column lazy grid and routes every tap through one guarded callback. That callback saves
 * the choice for the given widget id and then calls onSelected. The grid's scroll state decides
 * whether CustomWidgetPickerTopBar shows its glass layer, and both share one HazeState, so the
 * grid is the blur source the bar draws over.
 */
package com.daltavan.f1.feature.widgets.custom

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.daltavan.f1.R
import com.daltavan.f1.design.FadingTopGlass
import com.daltavan.f1.design.fadingTopGlassSource
import com.daltavan.f1.design.rememberFadingTopGlassActive
import com.daltavan.f1.feature.widgets.FavoriteDriverVideoPlayerView
import com.daltavan.f1.ui.theme.GridOneFonts
import com.daltavan.f1.util.GridOnePreferences
import dev.chrisbanes.haze.HazeState
import kotlinx.coroutines.launch

@Composable
fun CustomWidgetPickerScreen(
    widgetId: Int? = null,
    size: CustomWidgetSize,
    showTitle: Boolean = true,
    onBack: () -> Unit,
    onSelected: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // Remembered with no keys, so membership is read once when the screen enters composition; a
    // change while the screen is showing does not alter the list.
    val memberUnlocked = remember { GridOnePreferences.hasActiveMemberAccess(context) }
    val store = remember(context) { CustomWidgetStore.getInstance(context) }
    val scope = rememberCoroutineScope()
    // Each new list from the store recomposes the screen and, through the key below, recomputes
    // availableWidgets.
    val widgets by store.widgetsFlow.collectAsState()
    val availableWidgets = remember(widgets, size) {
        val sameSize = widgets.filter { it.size == size }
        // Non-members see at most one entry: with three SMALL configurations, only the first in
        // the store's order is offered.
        if (memberUnlocked) sameSize else sameSize.take(1)
    }
    var selectedConfigId by remember {
        // Computed once: the saved configuration for widgetId if there is one, otherwise the first
        // available id; it is not recomputed when availableWidgets changes later.
        mutableStateOf(
            widgetId?.let { store.loadConfigIdForWidget(it) } ?: availableWidgets.firstOrNull()?.id
        )
    }
    // Never reset, so the screen accepts a single choice for as long as it stays in composition.
    var didSelect by remember { mutableStateOf(false) }
    val gridState = rememberLazyGridState()
    // Derived from the grid's scroll position; the same value drives both the haze source on the
    // grid and the glass in the top bar.
    val fadingActive by rememberFadingTopGlassActive(gridState)
    val hazeState = remember { HazeState() }
    // Must equal the bar height in CustomWidgetPickerTopBar, or the first grid row would start
    // under the bar or leave a gap.
    val topBarHeight = 44.dp
    val statusBarTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()

    // Only the first selection is taken; later taps are ignored.
    val selectConfig: (String) -> Unit = remember(widgetId, store, scope, onSelected) {
        { configId: String ->
            if (!didSelect) {
                // The flag is State read through the delegate, so the remembered lambda sees its
                // current value even though didSelect is not one of its keys.
                didSelect = true
                selectedConfigId = configId
                if (widgetId != null) {
                    // Without a widget id, the choice is kept only in local state and reported
                    // through onSelected.
                    store.saveWidgetConfigId(widgetId, configId)
                }
                // Runs after this callback returns; if the screen leaves composition first, the
                // scope is cancelled and onSelected may not run.
                scope.launch {
                    onSelected?.invoke()
                }
            }
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Drawn first so that the grid, the empty state and the top bar all overlay it; its height
        // follows the screen width through the fixed aspect ratio.
        AndroidView(
            factory = { FavoriteDriverVideoPlayerView(it) },
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.4772727f)
        )

        // Reached when the store holds no configuration of the requested size.
        if (availableWidgets.isEmpty()) {
            Column(
                Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    stringResource(R.string.custom_widget_empty_title),
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    stringResource(R.string.custom_widget_empty_desc),
                    color = Color.White.copy(alpha = 0.65f),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(24.dp))
                Button(
                    onClick = onBack,
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White,
                        contentColor = Color.Black
                    )
                ) {
                }
            }
        } else {
            val columns = if (size == CustomWidgetSize.SMALL) 3 else 2
            // With a 24dp status bar, the padding is 24 + 44 + 12 = 80dp, so the first row rests
            // 12dp below the bar but can scroll beneath it.
            val contentTopPadding = statusBarTop + topBarHeight + 12.dp
            val hairlineColor = Color.White.copy(alpha = 0.10f)

            // Ceiling division: 7 items in 3 columns give (7 + 2) / 3 = 3 rows; each item gets
            // this count along with its index and the column count.
            val rowCount = (availableWidgets.size + columns - 1) / columns
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                state = gridState,
                modifier = Modifier
                    .fillMaxSize()
                    .fadingTopGlassSource(hazeState, fadingActive),
                contentPadding = PaddingValues(
                    start = 16.dp,
                    top = contentTopPadding,
                    end = 16.dp,
                    bottom = 32.dp
                ),
                horizontalArrangement = Arrangement.spacedBy(0.dp),
                verticalArrangement = Arrangement.spacedBy(0.dp)
            ) {
                // Keys use config.id so items keep their identity when the store emits a new list;
                // ids must be unique within the list, because Compose rejects duplicate keys.
                itemsIndexed(
                    items = availableWidgets,
                    key = { _, config -> config.id }
                ) { index, config ->
                    CustomWidgetPickerItem(
                        index = index,
                        availableWidgets = availableWidgets,
                        columns = columns,
                        rowCount = rowCount,
                        onConfigSelected = selectConfig,
                        selectedConfigId = selectedConfigId,
                        store = store,
                        hairlineColor = hairlineColor,
                        size = size
                    )
                }
            }
        }

        // Placed last in the Box so it draws above both the video and the grid.
        CustomWidgetPickerTopBar(
            statusBarTop = statusBarTop,
            fadingActive = fadingActive,
            hazeState = hazeState,
            showTitle = showTitle,
            onBack = onBack
        )
    }
}

/**
 * Builds a bar whose height is the status bar plus 44dp, holding a back button and an optional
 * centered title, with a glass layer behind them while fadingActive is true.
 */
@Composable
private fun CustomWidgetPickerTopBar(
    statusBarTop: Dp,
    fadingActive: Boolean,
    hazeState: HazeState,
    showTitle: Boolean = true,
    onBack: () -> Unit
) {
    val topBarHeight = 44.dp
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(topBarHeight + statusBarTop)
    ) {
        // Fills the whole bar, status bar area included, and blurs the content registered with the
        // same hazeState by the grid.
        FadingTopGlass(
            visible = fadingActive,
            hazeState = hazeState,
            modifier = Modifier.matchParentSize()
        )
        Column(Modifier.fillMaxWidth()) {
            // Pushes the controls below the status bar while the glass still covers that area.
            Spacer(modifier = Modifier.fillMaxWidth().height(statusBarTop))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(topBarHeight)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.Black.copy(alpha = 0.45f))
                        .border(0.5.dp, Color.White.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
                        .clickable(onClick = onBack)
                ) {
                    Icon(
                        imageVector = Icons.Filled.ArrowBack,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Color.White
                    )
                }

                if (showTitle) {
                    Text(
                        text = stringResource(R.string.custom_widget_picker_title),
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = GridOneFonts.miSans,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                } else {
                    // Keeps the back button at the start when no title is shown.
                    Spacer(Modifier.weight(1f))
                }

                // Matches the 36dp back button, so the title is centered on the screen rather than
                // in the space to the right of the button.
                Spacer(Modifier.size(36.dp))
            }

        }
    }
}
