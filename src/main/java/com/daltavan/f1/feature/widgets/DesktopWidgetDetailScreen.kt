/*
 * Shows one widget kind in full. From top to bottom: a back bar with the kind's title, a phone
 * mock-up preview with size tabs, a favourite driver or team card when the kind is tied to one,
 * and the add-to-home tutorial. The kind and its starting size are resolved from the gallery image
 * id. The favourite ids are collected from WidgetFavoriteStore flows, and cached standings, race,
 * season and timeline data are loaded once per context or favourite. Each piece of preview data
 * sits in a MutableState that is passed down, so the mock-up redraws when the team's round points
 * arrive later from the LaunchedEffect.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import com.daltavan.f1.data.repository.StandingsRepository
import com.daltavan.f1.util.GridOneLocale

/**
 * Detail page of one gallery preview: the widget in a phone mock-up with its size tabs, the favourite driver or team card for
 * widgets tied to one (opening its picker), and the how-to-add tutorial.
 */
@Composable
fun DesktopWidgetDetailScreen(
    imageResId: Int,
    onBack: () -> Unit,
    onDriverClick: () -> Unit,
    onTeamClick: () -> Unit,
) {
    val context = LocalContext.current
    // The pair's first element is the widget kind; its second element, used on the next line, is
    // the size the mock-up opens on.
    val kind = remember(imageResId) { DesktopWidgetKind.resolve(imageResId).first }
    // Keyed on imageResId, so a size picked with the tabs survives recomposition but resets when a
    // different gallery image is opened.
    val selectedSizeState = remember(imageResId) { mutableStateOf(DesktopWidgetKind.resolve(imageResId).second) }
    // Collected as state, so changing a favourite elsewhere recomposes this screen and reruns the
    // lookups and the timeline load that depend on these ids.
    val favoriteDriverId by WidgetFavoriteStore.favoriteDriverId.collectAsState()
    val favoriteTeamId by WidgetFavoriteStore.favoriteTeamId.collectAsState()
    // Loaded once per context through loadCachedStandings with the backend locale key. A null
    // result leaves both favourites null and all the standings lists below empty.
    val standings = remember(context) {
        StandingsRepository(context, true).loadCachedStandings(localeKey = GridOneLocale.currentBackendLocaleKey(context))
    }
    // Favourites are matched by id against the loaded standings. An id missing from them, or no
    // standings at all, yields null here.
    val favoriteDriver = standings?.drivers?.firstOrNull { it.driverId == favoriteDriverId }
    val favoriteTeam = standings?.constructors?.firstOrNull { it.teamId == favoriteTeamId }
    val favoriteTeamDrivers = standings?.drivers.orEmpty().filter { it.teamId == favoriteTeam?.teamId }
    // The mock-up's data: what the widgets last cached, and the team's round points once loaded.
    val constructorStandingsState = remember(standings) { mutableStateOf(standings?.constructors.orEmpty()) }
    val driverStandingsState = remember(standings) { mutableStateOf(standings?.drivers.orEmpty()) }
    // The race content and season layout caches are read once per context; either value may be
    // null when nothing has been stored yet.
    val raceWidgetContentState = remember(context) { mutableStateOf(RaceWidgetContentCache.load(context)) }
    val seasonProgressLayoutState = remember(context) { mutableStateOf(SeasonProgressMediumLayoutCache.load(context)) }
    val timeline = remember(favoriteDriverId) { cachedDriverTimelineData(context, favoriteDriverId) }
    val favoriteDriverMediumRoundSourcesState = remember(timeline) { mutableStateOf(timeline?.roundSources) }
    // With no cached timeline for the favourite driver, the mock-up assumes a 24-round season.
    val galleryTotalRoundsState = remember(timeline) { mutableStateOf(timeline?.totalRounds ?: 24) }
    val favoriteTeamMediumRoundSourcesState = remember { mutableStateOf<List<TeamMediumRoundSource>?>(null) }
    // Team round sources start as null and are filled in by this effect. The effect runs after the
    // first composition and again each time favoriteTeamId changes; until it sets the value, the
    // team preview receives null.
    LaunchedEffect(favoriteTeamId) {
        favoriteTeamMediumRoundSourcesState.value = loadFavoriteTeamMediumData(context)?.roundSources
    }
    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        // maxWidth is the full width this box receives. The mock-up gets that width less 64 dp,
        // and the tutorial gets the whole width.
        val screenWidth = maxWidth
        LazyColumn(Modifier.fillMaxSize().statusBarsPadding()) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.common_back), tint = Color.White)
                    }
                    Text(stringResource(kind.titleRes), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
            }
            item {
                DesktopWidgetMockupItem(
                    mockupWidth = screenWidth - 64.dp,
                    kind = kind,
                    selectedSizeState = selectedSizeState,
                    favoriteTeam = favoriteTeam,
                    favoriteTeamDrivers = favoriteTeamDrivers,
                    favoriteDriver = favoriteDriver,
                    constructorStandingsState = constructorStandingsState,
                    driverStandingsState = driverStandingsState,
                    raceWidgetContentState = raceWidgetContentState,
                    seasonProgressLayoutState = seasonProgressLayoutState,
                    favoriteDriverMediumRoundSourcesState = favoriteDriverMediumRoundSourcesState,
                    favoriteTeamMediumRoundSourcesState = favoriteTeamMediumRoundSourcesState,
                    galleryTotalRoundsState = galleryTotalRoundsState,
                    context = context,
                )
            }
            // Only kinds tied to a driver or a team add a picker card to the list; NONE adds no
            // item at all.
            when (kind.association) {
                DesktopWidgetAssociation.DRIVER -> item { DesktopWidgetDriverItem(favoriteDriver, onDriverClick) }
                DesktopWidgetAssociation.TEAM -> item { DesktopWidgetTeamItem(favoriteTeam, onTeamClick) }
                DesktopWidgetAssociation.NONE -> Unit
            }
            item { DesktopWidgetTutorialItem(screenWidth) }
        }
    }
}

/** A card naming the current favourite; a tap opens its picker. */
@Composable
internal fun WidgetEntitySelectionCard(
    title: String,
    entityName: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clip precedes background and clickable so the fill and the ripple follow the 20 dp corners,
    // and the 16 dp padding applied last stays inside the tap target.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xFF1C1C1E))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the text column take whatever width the chevron leaves, so a long entity
        // name wraps instead of pushing the chevron off the card.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
            Text(entityName, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        FavoritePickerChevron()
    }
}

/** The add-to-home-screen steps shown under a widget's detail. */
@Composable
internal fun DesktopWidgetTutorialSection(contentWidth: Dp, modifier: Modifier = Modifier) {
    // Only the ADD_HOME tutorial kind is shown; its title comes first, then each step as an icon
    // and its text, in list order.
    val kind = AndroidWidgetTutorialKind.ADD_HOME
    Column(modifier.width(contentWidth), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(kind.titleRes), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        kind.steps.forEach { step ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The icon has no content description because the step text next to it already
                // carries the meaning.
                Image(painterResource(step.iconRes), contentDescription = null, modifier = Modifier.size(28.dp))
                Text(stringResource(step.textRes), color = Color.White, fontSize = 14.sp)
            }
        }
    }
}
