/*
 * Shows a full-screen, three-column grid of constructor teams over a video view at the top, and
 * records the team the user taps, either through a caller callback or in the widget favorite
 * store. FavoriteTeamPickerScreen loads the standings, cached first and then from the network. It
 * derives one scale factor from the screen width and passes the scaled sizes to
 * FavoriteTeamGridItem for each team. FavoriteTeamPickerTopBar floats above the grid, and its
 * glass background is switched by the grid's scroll state through a HazeState shared with the
 * grid. A tap runs through selectTeam, which takes only the first tap, stores the choice, asks the
 * widgets to refresh and then leaves the screen.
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
import com.daltavan.f1.data.repository.ConstructorStanding
import com.daltavan.f1.data.repository.StandingsRepository
import com.daltavan.f1.design.DesignAssets
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.design.FadingTopGlass
import com.daltavan.f1.design.fadingTopGlassSource
import com.daltavan.f1.design.rememberFadingTopGlassActive
import com.daltavan.f1.ui.theme.GridOneFonts
import com.daltavan.f1.ui.theme.GridOneTypography
import com.daltavan.f1.util.GridOneLocale
import dev.chrisbanes.haze.HazeState
import kotlinx.coroutines.launch

/**
 * The callbacks choose the mode. When onTeamSelected is given, the choice is only reported to the
 * caller and nothing is stored. Otherwise appWidgetId chooses between a choice for one widget and
 * the shared default, and onDone, when given, is called in place of onBack after saving.
 */
@Composable
fun FavoriteTeamPickerScreen(
    appWidgetId: Int? = null,
    showTitle: Boolean = true,
    initialTeamId: String? = null,
    onTeamSelected: ((String, String?) -> Unit)? = null,
    onBack: () -> Unit,
    onDone: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // Remembered per context, so recomposition reuses one store and one repository instead of
    // building new ones.
    val store = remember(context) { WidgetFavoriteStore(context) }
    val repository = remember(context) { StandingsRepository(context, true) }
    val scope = rememberCoroutineScope()
    // Starts empty, and an empty list is what shows the spinner or retry branch below until
    // standings arrive.
    var constructorStandings by remember { mutableStateOf(listOf<ConstructorStanding>()) }
    // Set by the first tap and never cleared here, so any later taps before the screen leaves are
    // ignored.
    var isDismissing by remember { mutableStateOf(false) }
    var loadFailed by remember { mutableStateOf(false) }
    // Bumped by the retry icon; because it is a LaunchedEffect key, each change restarts the load.
    var retryKey by remember { mutableStateOf(0) }
    // Computed once, since remember has no keys: the caller's initialTeamId in callback mode, the
    // widget's stored team when appWidgetId is set, else the shared default. Later changes to
    // these parameters do not move the check mark.
    var selectedTeamId by remember {
        mutableStateOf(
            when {
                onTeamSelected != null -> initialTeamId
                appWidgetId != null -> store.loadTeamId(appWidgetId)
                else -> store.loadTeamId()
            }
        )
    }
    // Read on every composition; as an effect key, a change of backend locale reloads the
    // standings for that locale.
    val localeKey = GridOneLocale.currentBackendLocaleKey(context)
    // The cached standings come first, so the grid can show before the network call ends. If the
    // load fails, runCatching keeps the cached list. If there was no cache, a retry button
    // replaces the spinner.
    LaunchedEffect(context, localeKey, retryKey) {
        // Cleared on each start, so after a retry the spinner shows again instead of the retry
        // icon while the load runs.
        loadFailed = false
        repository.loadCachedStandings(localeKey = localeKey)
            ?.let { constructorStandings = it.constructors }
        runCatching { repository.loadStandings(localeKey = localeKey) }
            .onSuccess { constructorStandings = it.constructors }
            .onFailure { if (constructorStandings.isEmpty()) loadFailed = true }
    }

    // The same grid state drives both the grid and rememberFadingTopGlassActive, so the top bar's
    // background follows how far the grid has scrolled.
    val gridState = rememberLazyGridState()
    val showTopGlass by rememberFadingTopGlassActive(gridState)
    // One HazeState links the grid, marked as the glass source, to the FadingTopGlass in the top
    // bar; both must get this same instance.
    val hazeState = remember { HazeState() }
    // Used both as the top bar's spacer and in the grid's top padding, so the first row starts
    // below the status bar, the 44dp bar and a 12dp gap.
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()

    // Runs only once per screen. In callback mode it only reports the choice; otherwise it writes
    // to the store, refreshes the widgets, then navigates away.
    fun selectTeam(teamId: String) {
        if (isDismissing) return
        isDismissing = true
        selectedTeamId = teamId
        if (onTeamSelected != null) {
            // Falls back to the id itself when the team is not in the loaded list, so the callback
            // always gets a non-null name.
            val teamName = constructorStandings.firstOrNull { it.teamId == teamId }?.teamName ?: teamId
            // No store write happens in this mode, and no widget update is requested.
            scope.launch { onTeamSelected(teamId, teamName) }
            return
        }
        if (appWidgetId != null) {
            // Tapping the team this widget already has saved for itself clears that choice by
            // saving null. The check mark then moves to store.loadTeamId(), the shared default.
            if (store.loadSpecificTeamId(appWidgetId) == teamId) {
                store.saveTeamId(appWidgetId, null)
                selectedTeamId = store.loadTeamId()
            } else {
                store.saveTeamId(appWidgetId, teamId)
                selectedTeamId = teamId
            }
        } else {
            selectedTeamId = teamId
            // Without a widget id the tap sets the shared default.
            store.saveTeamId(teamId)
        }
        // Comes after the store write, so the widgets read the new value when they update.
        GridOneWidgets.requestTeamUpdates(context)
        // onDone, when given, takes the place of onBack, so a caller can handle completion apart
        // from a plain back press.
        scope.launch {
            if (onDone != null) onDone() else onBack()
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Drawn first, so the grid and top bar later in this Box are drawn on top of it; its
        // height follows a 390:264 width-to-height ratio.
        AndroidView(
            factory = { FavoriteDriverVideoPlayerView(it) },
            modifier = Modifier.fillMaxWidth().aspectRatio(390f / 264f)
        )

        // BoxWithConstraints exposes maxWidth, from which every card size below is derived.
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize()
        ) {
            val sidePadding = 16.dp
            val cardGap = 0.dp
            val gridWidth = maxWidth - sidePadding * 2
            // Example: a 392dp wide screen gives gridWidth 360dp, a 120dp cell and scale 120 /
            // 119.33 ≈ 1.006, so a card is about 164.9 by 112.7dp.
            val baseCellWidth = gridWidth / 3f
            val baseWidgetPreviewWidth = 119.33f.dp
            // The floor stops very narrow windows from shrinking cards below half size: at 200dp
            // wide the cell is 56dp, the ratio about 0.47, raised to 0.5.
            val scale = (baseCellWidth / baseWidgetPreviewWidth).coerceAtLeast(0.5f)

            val baseCardWidth = 164.dp
            val baseCardHeight = 112.dp
            val baseLogoSpacing = 12.dp
            val baseNameAreaHeight = 28.dp
            val baseNameBottomPadding = 12.dp

            // Every card size uses the same factor, so the logo, spacing and name areas keep their
            // proportions at any width.
            val cardWidth = baseCardWidth * scale
            val cardHeight = baseCardHeight * scale
            val logoSpacing = baseLogoSpacing * scale
            val nameAreaHeight = baseNameAreaHeight * scale
            val nameBottomPadding = baseNameBottomPadding * scale

            if (constructorStandings.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    if (loadFailed) {
                        // Shown only when the load failed and nothing is cached; tapping it bumps
                        // retryKey to restart the load.
                        Icon(
                            imageVector = Icons.Filled.Refresh,
                            contentDescription = null,
                            tint = Color.White,
                            modifier = Modifier
                                .size(44.dp)
                                .clip(CircleShape)
                                .clickable { retryKey++ }
                                .padding(8.dp)
                        )
                    } else {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = Color.White
                        )
                    }
                }
            } else {
                // The top content padding leaves room for the overlaid top bar, and zero spacing
                // lets the dividers drawn by each item meet edge to edge.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier
                        .fillMaxSize()
                        .fadingTopGlassSource(hazeState, showTopGlass),
                    state = gridState,
                    contentPadding = PaddingValues(
                        start = sidePadding,
                        top = statusTop + 44.dp + 12.dp,
                        end = sidePadding,
                        bottom = 32.dp
                    ),
                    verticalArrangement = Arrangement.spacedBy(cardGap),
                    horizontalArrangement = Arrangement.spacedBy(0.dp)
                ) {
                    // Number of grid rows, rounded up for a partly filled last row.
                    val rowCount = (constructorStandings.size + 2) / 3
                    // Keyed by teamId so items keep their identity when refreshed standings
                    // reorder them; team ids must be unique, since lazy grids reject duplicate
                    // keys.
                    itemsIndexed(constructorStandings, key = { _, standing -> standing.teamId }) { index, standing ->
                        val logoAreaHeight = cardHeight - logoSpacing - nameAreaHeight - nameBottomPadding
                        // The logo area is what remains of the card after the spacing, name area
                        // and bottom padding: at scale 1 that is 112 − 12 − 28 − 12 = 60dp.
                        Box(
                            modifier = Modifier
                                .width(baseCellWidth)
                                .height(cardHeight + cardGap)
                        ) {
                            // No end divider in the third column (index % 3 == 2), and no bottom
                            // divider in the last row. With 10 teams rowCount is (10 + 2) / 3 = 4,
                            // so indices 0 to 8 get a bottom divider and index 9 does not.
                            FavoriteTeamGridItem(
                                standing = standing,
                                selected = selectedTeamId == standing.teamId,
                                width = cardWidth,
                                height = cardHeight,
                                logoAreaHeight = logoAreaHeight,
                                logoSpacing = logoSpacing,
                                nameAreaHeight = nameAreaHeight,
                                nameBottomPadding = nameBottomPadding,
                                scale = scale,
                                showEndDivider = (index % 3) != 2,
                                showBottomDivider = index / 3 < rowCount - 1,
                                onClick = { selectTeam(standing.teamId) }
                            )
                        }
                    }
                }
            }
        }

        // Placed last in the Box, so it is drawn over the grid and the video view.
        FavoriteTeamPickerTopBar(
            topPadding = statusTop,
            showBackground = showTopGlass,
            hazeState = hazeState,
            showTitle = showTitle,
            onBack = onBack
        )
    }
}

/**
 * The bar is 44dp tall plus the status bar inset. The trailing 36dp spacer matches the back
 * button's width, so the weighted title is centered across the full width.
 */
@Composable
private fun FavoriteTeamPickerTopBar(
    topPadding: Dp,
    showBackground: Boolean,
    hazeState: HazeState,
    showTitle: Boolean = true,
    onBack: () -> Unit
) {
    Box(modifier = Modifier.fillMaxWidth().height(44.dp + topPadding)) {
        // Fills the whole box, including the status bar area, so the glass also covers the content
        // scrolling under the status bar.
        FadingTopGlass(
            visible = showBackground,
            hazeState = hazeState,
            modifier = Modifier.matchParentSize()
        )
        Column(modifier = Modifier.fillMaxWidth()) {
            // Pushes the row of controls below the status bar while the glass still reaches the
            // top edge.
            Spacer(modifier = Modifier.fillMaxWidth().height(topPadding))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The back button is clipped before it is made clickable, so the touch ripple
                // stays inside the rounded square.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White.copy(alpha = 0.1f))
                        .border(0.5.dp, Color.White.copy(alpha = 0.28f), RoundedCornerShape(12.dp))
                        .clickable(onClick = onBack),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Filled.ArrowBack,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(18.dp)
                    )
                }
                if (showTitle) {
                    Text(
                        text = stringResource(R.string.widgets_choose_team),
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = GridOneFonts.miSans,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Ellipsis
                    )
                } else {
                    // Keeps the same weighted slot when the title is hidden, so the back button
                    // stays at the start.
                    Spacer(modifier = Modifier.weight(1f))
                }
                Spacer(modifier = Modifier.size(36.dp))
            }
        }
    }
}

/**
 * Draws one team card: a light background when selected, 1dp dividers on its right and bottom
 * edges, the logo or a text fallback, the localized name, and a check badge on the selected card.
 */
@Composable
internal fun FavoriteTeamGridItem(
    standing: ConstructorStanding,
    selected: Boolean,
    width: Dp,
    height: Dp,
    logoAreaHeight: Dp,
    logoSpacing: Dp,
    nameAreaHeight: Dp,
    nameBottomPadding: Dp,
    scale: Float,
    showEndDivider: Boolean,
    showBottomDivider: Boolean,
    onClick: () -> Unit
) {
    val context = LocalContext.current
    // Remembered per team id and name; a null result means no logo resource, which switches to the
    // text fallback below.
    val logoResId = remember(standing.teamId, standing.teamName) {
        DesignAssets.teamLogoResourceId(
            context = context,
            teamId = standing.teamId,
            teamName = standing.teamName
        )
    }
    val dividerColor = Color.White.copy(alpha = 0.12f)
    // Computed once per team id and name with the backend locale read at that time.
    val teamDisplayName = remember(standing.teamId, standing.teamName) {
        F1EntityCatalog.teamLocalizedDisplayName(
            standing.teamId,
            standing.teamName,
            GridOneLocale.currentBackendLocaleKey()
        )
    }
    Box(
        modifier = Modifier
            .width(width)
            .height(height)
            .background(if (selected) Color.White.copy(alpha = 0.1f) else Color.Transparent)
            .drawBehind {
                // Lines are one dp thick, drawn just inside the card's right and bottom edges, so
                // they add nothing to its size.
                val px = 1.dp.toPx()
                if (showEndDivider) {
                    drawRect(
                        color = dividerColor,
                        topLeft = Offset(size.width - px, 0f),
                        size = Size(px, size.height)
                    )
                }
                if (showBottomDivider) {
                    drawRect(
                        color = dividerColor,
                        topLeft = Offset(0f, size.height - px),
                        size = Size(size.width, px)
                    )
                }
            }
            .clickable(onClick = onClick)
    ) {
        // The bottom padding plus the logo area, spacing and name area add up to exactly the card
        // height.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = nameBottomPadding)
        ) {
            // clipToBounds matters because the logo is 64dp × scale in an area 60dp × scale tall
            // at the default sizes; the extra height is cut off instead of spilling into the name
            // area.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(logoAreaHeight)
                    .clipToBounds(),
                contentAlignment = Alignment.Center
            ) {
                if (logoResId != null) {
                    Image(
                        painter = painterResource(logoResId),
                        contentDescription = null,
                        modifier = Modifier.size(64.dp * scale),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    // The font family is chosen from the text that is drawn, here the fallback
                    // text itself.
                    val fallbackFont = GridOneTypography.teamNameFamily("F1")
                    Text(
                        "F1",
                        color = Color.White,
                        fontSize = (20 * scale).sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        softWrap = false,
                        fontFamily = fallbackFont
                    )
                }
            }
            Spacer(modifier = Modifier.height(logoSpacing))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(nameAreaHeight),
                contentAlignment = Alignment.Center
            ) {
                // The font family is chosen from the display name, so a localized name gets a
                // family picked for its own text; long names end in an ellipsis on one line.
                val nameFont = GridOneTypography.teamNameFamily(teamDisplayName)
                Text(
                    teamDisplayName,
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.White,
                    fontSize = (11 * scale).sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    textAlign = TextAlign.Center,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                    fontFamily = nameFont
                )
            }
        }

        // The badge sits in the top end corner, over the logo area, and only on the selected card.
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
                    Icons.Filled.Check,
                    contentDescription = null,
                    tint = Color.Black,
                    modifier = Modifier.size(8.dp)
                )
            }
        }
    }
}
