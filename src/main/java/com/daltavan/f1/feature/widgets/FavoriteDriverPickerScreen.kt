/*
 * Shows a full-screen grid of drivers for picking a favourite, either for one home-screen widget,
 * for the app-wide default, or for a caller that handles the choice itself. Standings load first
 * from cache and then from the network, with a spinner or a retry icon while the list is empty. A
 * tap goes through selectDriver, which either passes the driver to onDriverSelected or saves it in
 * WidgetFavoriteStore, asks the widget provider to refresh and then calls onDriverSaved and
 * onBack. The grid and the top bar share one HazeState, and the grid's scroll state decides when
 * the bar's glass effect is shown.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.daltavan.f1.R
import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.data.repository.StandingsRepository
import com.daltavan.f1.design.DesignAssets
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.design.FadingTopGlass
import com.daltavan.f1.design.TeamPalette
import com.daltavan.f1.design.fadingTopGlassSource
import com.daltavan.f1.design.rememberFadingTopGlassActive
import com.daltavan.f1.ui.theme.GridOneFonts
import com.daltavan.f1.ui.theme.GridOneTypography
import com.daltavan.f1.util.GridOneLocale
import dev.chrisbanes.haze.HazeState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun FavoriteDriverPickerScreen(
    appWidgetId: Int? = null,
    showTitle: Boolean = true,
    initialDriverId: String? = null,
    onDriverSelected: ((driverId: String, driverName: String) -> Unit)? = null,
    onBack: () -> Unit,
    onDriverSaved: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // The store and repository are remembered per context, so recompositions reuse the same
    // instances instead of building new ones.
    val favoriteStore = remember(context) { WidgetFavoriteStore(context) }
    val standingsRepository = remember(context) { StandingsRepository(context, true) }
    val coroutineScope = rememberCoroutineScope()
    var standings by remember { mutableStateOf<List<DriverStanding>>(emptyList()) }
    // remember has no keys here, so this starting selection is computed once; later changes to
    // initialDriverId or appWidgetId do not move the check mark.
    var selectedDriverId by remember {
        mutableStateOf(
            when {
                // The branches are checked in order. In callback mode the caller's initialDriverId
                // wins and the store is not read. With a widget id, that widget's stored value is
                // used. Otherwise the app-wide value is used.
                onDriverSelected != null -> initialDriverId
                appWidgetId != null -> favoriteStore.loadDriverId(appWidgetId)
                else -> favoriteStore.loadDriverId()
            }
        )
    }
    // Once set, this flag is never cleared on this screen, so only the first tap ever acts, even
    // in callback mode where the screen stays open.
    var isDismissing by remember { mutableStateOf(false) }
    var loadFailed by remember { mutableStateOf(false) }
    var retryKey by remember { mutableStateOf(0) }
    // The locale key is read on every recomposition, so a locale change restarts the loading
    // effect below with the new key.
    val localeKey = GridOneLocale.currentBackendLocaleKey(context)

    // Restarts whenever context, localeKey or retryKey changes. The cached snapshot is shown first
    // so the grid can appear before the network answers, and a successful network load then
    // replaces it.
    LaunchedEffect(context, localeKey, retryKey) {
        standingsRepository.loadCachedStandings(localeKey = localeKey)?.let { snapshot ->
            standings = snapshot.drivers
        }
        // A failed network load keeps the cached list. If the cache is also null,
        // standings stays empty and a retry button replaces the spinner below.
        runCatching { standingsRepository.loadStandings(localeKey = localeKey) }
            .onSuccess { std ->
                standings = std.drivers
            }
            .onFailure { error ->
                if (error !is CancellationException) {
                    // Cancellation is excluded because a key change or leaving the screen cancels
                    // this effect, and that should not show the retry icon. loadFailed only
                    // matters while standings is empty.
                    loadFailed = true
                }
            }
    }

    // The lambda reads standings, isDismissing and selectedDriverId through their state delegates
    // at tap time. Because of that, they do not need to be remember keys, and only the captured
    // parameters and objects are listed.
    val selectDriver: (String) -> Unit = remember(
        appWidgetId,
        coroutineScope,
        favoriteStore,
        context,
        onDriverSelected,
        onDriverSaved,
        onBack
    ) { { driverId: String ->
        if (!isDismissing) {
            isDismissing = true
            selectedDriverId = driverId
            if (onDriverSelected != null) {
                // The name is looked up in the list shown at tap time. If no standing matches, the
                // id itself is passed as the name.
                val driverName = standings.firstOrNull { it.driverId == driverId }?.driverName ?: driverId
                // The callback runs in the composition's scope. It is cancelled if this screen
                // leaves composition before the coroutine starts.
                coroutineScope.launch {
                    onDriverSelected(driverId, driverName)
                }
            } else {
                if (appWidgetId != null) {
                    // Tapping the driver already stored for this widget toggles it off. The
                    // widget's value is saved as null, and the check mark moves to whatever the
                    // no-argument loadDriverId() returns.
                    val currentlySelected = favoriteStore.loadSpecificDriverId(appWidgetId)
                    if (currentlySelected == driverId) {
                        favoriteStore.saveDriverId(appWidgetId, null)
                        selectedDriverId = favoriteStore.loadDriverId()
                    } else {
                        favoriteStore.saveDriverId(appWidgetId, driverId)
                        selectedDriverId = driverId
                    }
                } else {
                    selectedDriverId = driverId
                    favoriteStore.saveDriverId(driverId)
                }
                // Runs after the save in both store branches, so any refresh the provider starts
                // happens after the new value has been written.
                FavoriteDriverAppWidgetProvider.requestUpdate(context)
                // onDriverSaved is always invoked before onBack, so the caller learns of the save
                // before navigation leaves the screen.
                coroutineScope.launch {
                    onDriverSaved?.invoke()
                    onBack()
                }
            }
        }
    } }

    // The status-bar height is used twice: in the top bar's height and in the grid's top content
    // padding, so the first row starts below the bar.
    val topInset = androidx.compose.foundation.layout.WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val gridState = rememberLazyGridState()
    val glassActive by rememberFadingTopGlassActive(
        gridState = gridState
    )
    // One HazeState links the grid, which registers as the source, with FadingTopGlass in the top
    // bar, which draws from it. Both use the same glassActive flag taken from the grid's scroll
    // state.
    val hazeState = remember { HazeState() }
    Box(modifier = Modifier
        .fillMaxSize()
        .background(Color.Black)
    ) {
        // The video view is the first child of the Box, so the grid and top bar draw over it. It
        // spans the full width at a fixed aspect ratio, and its height follows from that width.
        androidx.compose.ui.viewinterop.AndroidView(
            factory = { ctx ->
                com.daltavan.f1.feature.widgets.FavoriteDriverVideoPlayerView(ctx)
            },
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.4772727f)
        )

        // Cell sizes come from the measured width. For example, maxWidth 390dp leaves 358dp after
        // 16dp on each side. Divided by 3, that gives itemWidth 119.33dp and scaleFactor 1.0, so a
        // cell is 164dp tall.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            val gridSidePadding = 16.dp
            val gridItemCount = 3
            val availableGridWidth = maxWidth - (gridSidePadding * 2)
            val itemWidth = availableGridWidth / gridItemCount.toFloat()
            // All cell dimensions scale against a 119.33dp reference cell width.
            val scaleFactor = itemWidth / 119.33.dp
            // The heights add up: 112dp of picture area, 12dp gap, 28dp label and 12dp bottom
            // padding make the 164dp cell height at any scale.
            val itemHeight = 164.dp * scaleFactor
            val pictureAreaHeight = 112.dp * scaleFactor
            val labelHeight = 28.dp * scaleFactor
            val textGap = 12.dp * scaleFactor
            val bottomPadding = 12.dp * scaleFactor
            val pictureWidth = 94.dp * scaleFactor
            // At scale 1.0 the picture is 94dp by 142dp, taller than its 112dp area. The item
            // clips the overflow, so the portrait is cropped at top and bottom.
            val pictureHeight = 142.dp * scaleFactor
            // There are three visible states. A list shows the grid; an empty list after a failed
            // network load shows the retry icon; any other empty list shows the spinner.
            if (standings.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    if (loadFailed) {
                        Icon(
                            imageVector = Icons.Filled.Refresh,
                            contentDescription = null,
                            modifier = Modifier
                                .size(28.dp)
                                .clickable {
                                    // The flag is cleared before retryKey changes. That way the
                                    // spinner shows while the restarted effect loads, and a second
                                    // failure sets it again.
                                    loadFailed = false
                                    retryKey++
                                },
                            tint = Color.White
                        )
                    } else {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = Color.White
                        )
                    }
                }
            } else {
            // The content padding uses 16dp at the sides, the same as gridSidePadding. The top
            // padding is the inset plus the 44dp bar plus 12dp.
            LazyVerticalGrid(
                columns = GridCells.Fixed(gridItemCount),
                modifier = Modifier
                    .fillMaxSize()
                    .fadingTopGlassSource(
                        hazeState = hazeState,
                        active = glassActive
                    ),
                state = gridState,
                contentPadding = PaddingValues(start = 16.dp, top = topInset + 44.dp + 12.dp, end = 16.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(0.dp),
                horizontalArrangement = Arrangement.spacedBy(0.dp)
            ) {
                // This is a ceiling division. For example, 20 drivers give (20 + 2) / 3 = 7 rows.
                // Index 19 is column 1, so it draws a right line, and row 6, so it draws no bottom
                // line. Index 17 is in row 5 and keeps its bottom line.
                val rowCount = (standings.size + gridItemCount - 1) / gridItemCount
                // Keys must be unique. The lazy grid rejects a repeated key, so each driverId may
                // appear only once in standings.
                itemsIndexed(
                    items = standings,
                    key = { _, standing -> standing.driverId }
                ) { index, standing ->
                        // Cells draw only inner grid lines: no right line on the last column, no bottom line on the last row.
                        FavoriteDriverGridItem(
                            standing = standing,
                            selected = standing.driverId == selectedDriverId,
                            cardWidth = itemWidth,
                            cardHeight = itemHeight,
                            pictureHeight = pictureAreaHeight,
                            textHeight = labelHeight,
                            textGap = textGap,
                            bottomPadding = bottomPadding,
                            picAreaWidth = pictureWidth,
                            picAreaHeight = pictureHeight,
                            scaleFactor = scaleFactor,
                            drawRightBorder = index % gridItemCount < gridItemCount - 1,
                            drawBottomBorder = index / gridItemCount < rowCount - 1,
                            onClick = {
                                if (!isDismissing) {
                                    // The flag is checked again inside selectDriver. This outer
                                    // check just skips the call once a selection is under way.
                                    selectDriver(standing.driverId)
                                }
                            }
                        )
                    }
                }
            }
        }

        // The bar is the last child of the Box, so it draws above both the video and the scrolled
        // grid.
        FavoriteDriverPickerTopBar(
            topInset = topInset,
            glassActive = glassActive,
            hazeState = hazeState,
            showTitle = showTitle,
            onBack = onBack
        )
    }
}

/**
 * Renders a bar with the status-bar inset plus a 44dp row. The glass effect fills the whole bar,
 * and the back button, title or blank space and a spacer sit in the row.
 */
@Composable
private fun FavoriteDriverPickerTopBar(
    topInset: Dp,
    glassActive: Boolean,
    hazeState: HazeState,
    showTitle: Boolean = true,
    onBack: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(topInset + 44.dp)
    ) {
        FadingTopGlass(
            visible = glassActive,
            hazeState = hazeState,
            modifier = Modifier.matchParentSize()
        )
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            Spacer(modifier = Modifier.fillMaxWidth().height(topInset))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This button renders whatever showTitle is; that flag only switches between
                // the title and an empty weighted spacer.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White.copy(alpha = 0.1f))
                        .border(0.5.dp, Color.White.copy(alpha = 0.28f), RoundedCornerShape(12.dp))
                        .clickable(onClick = onBack),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Filled.ArrowBack, null, Modifier.size(18.dp), Color.White)
                }

                if (showTitle) {
                    Text(
                        text = stringResource(R.string.widgets_choose_driver),
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = GridOneFonts.miSans,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                } else {
                    Spacer(modifier = Modifier.weight(1f))
                }
                // This empty 36dp box mirrors the back button's width, so the weighted title stays
                // centred on the screen rather than in the space left of it.
                Spacer(modifier = Modifier.size(36.dp))
            }
        }
    }
}

/**
 * Draws one cell. The driver's portrait or a team-coloured gradient sits in the picture area, the
 * name is shown in one or two lines, and a check badge appears when selected. All sizes come from
 * the parent's scaled measurements.
 */
@Composable
internal fun FavoriteDriverGridItem(
    standing: DriverStanding,
    selected: Boolean,
    cardWidth: Dp,
    cardHeight: Dp,
    pictureHeight: Dp,
    textHeight: Dp,
    textGap: Dp,
    bottomPadding: Dp,
    picAreaWidth: Dp,
    picAreaHeight: Dp,
    scaleFactor: Float,
    drawRightBorder: Boolean,
    drawBottomBorder: Boolean,
    onClick: () -> Unit
) {
    val context = LocalContext.current
    val accentColor = favoriteDriverAccentColor(standing)
    // The resource lookup is cached per driver identity fields. A null result means no portrait is
    // available and selects the gradient placeholder below.
    val driverResId = remember(standing.driverId, standing.driverName, standing.driverCode) {
        DesignAssets.driverPickerResourceId(
            context,
            standing.driverId,
            standing.driverName,
            standing.driverCode
        )
    }
    // The result is a pair. first is always shown; second is shown in bold only when it is
    // non-empty.
    val nameParts = remember(standing.driverCode, standing.driverName) {
        F1EntityCatalog.driverDisplayNameParts(
            tla = standing.driverCode,
            fullName = standing.driverName,
            racingNumber = null,
            fallback = standing.driverName,
            localeKey = GridOneLocale.currentBackendLocaleKey(context)
        )
    }
    // The font scales with the cell. A scaleFactor of 1.0 gives 11sp, and on a narrower screen at
    // 0.9 it gives 9.9sp.
    val nameFontSize = (11f * scaleFactor).sp
    val borderColor = Color.White.copy(alpha = 0.1f)
    Box(
        modifier = Modifier
            .width(cardWidth)
            .height(cardHeight)
            .background(if (selected) Color.White.copy(alpha = 0.1f) else Color.Transparent)
            .drawBehind {
                // Each line is 1dp wide and drawn inside the cell's own bounds along its right or
                // bottom edge. Neighbouring cells then share exactly one line with no overlap.
                val bw = 1.dp.toPx()
                if (drawRightBorder) {
                    // drawBehind comes after background in the modifier chain, so the lines paint
                    // over the selected highlight fill.
                    drawRect(borderColor, topLeft = Offset(size.width - bw, 0f), size = Size(bw, size.height))
                }
                if (drawBottomBorder) {
                    drawRect(borderColor, topLeft = Offset(0f, size.height - bw), size = Size(size.width, bw))
                }
            }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = bottomPadding),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(pictureHeight)
                    .clipToBounds(),
                contentAlignment = Alignment.Center
            ) {
                // The portrait uses requiredSize, so it keeps its scaled size even when the
                // picture area is smaller. Crop scaling fills that size, and the area's
                // clipToBounds trims the overflow.
                if (driverResId != null) {
                    Image(
                        painter = painterResource(driverResId),
                        contentDescription = null,
                        modifier = Modifier
                            .requiredSize(picAreaWidth, picAreaHeight),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    // The placeholder fades from the team accent at 35% opacity to black and fills
                    // the whole picture area.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                Brush.verticalGradient(
                                    listOf(
                                        accentColor.copy(alpha = 0.35f),
                                        Color.Black
                                    )
                                )
                            )
                    )
                }
            }

            Spacer(modifier = Modifier.height(textGap))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(textHeight),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = nameParts.first,
                    color = Color.White,
                    fontSize = nameFontSize,
                    fontFamily = GridOneTypography.driverNameFamily(nameParts.first),
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                if (nameParts.second.isNotEmpty()) {
                    Text(
                        text = nameParts.second,
                        color = Color.White,
                        fontSize = nameFontSize,
                        fontFamily = GridOneTypography.driverNameFamily(nameParts.second),
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }

        // The badge is aligned on the outer Box, not the Column. It therefore overlays the
        // top-right corner of the picture, inset 8dp.
        if (selected) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
                    .size(16.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFFFDB26)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(10.dp),
                    tint = Color.Black
                )
            }
        }
    }
}

private fun favoriteDriverAccentColor(standing: DriverStanding): Color {
    // A colour from the catalog takes precedence. The standing's own teamColorHex is used only
    // when the catalog returns null for this team id and name.
    val teamHex = F1EntityCatalog.teamHexFor(standing.teamId, standing.teamName)
    return TeamPalette.colorFromHex(teamHex ?: standing.teamColorHex)
}
