/*
 * Builds the driver detail page. A per-driver view model loads the season detail, the career
 * detail and a weekend timeline, and a range picker chooses which detail feeds the hero. The hero
 * counters animate towards the shown stats. An info section shows team, nationality, birth date
 * and a social link, and a bar preview of points per weekend opens a full-screen list. The
 * selected range, menu expansion, timeline mode and overlay visibility are remembered in
 * DriverStandingDetailScreen and passed down as State objects or callbacks. Values from the
 * standings list fill the gaps until loading finishes.
 */
package com.daltavan.f1.feature.standings

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltavan.f1.R
import com.daltavan.f1.data.repository.DriverWeekendTimelineEntry
import com.daltavan.f1.data.repository.standingsPointsText
import com.daltavan.f1.design.DesignAssets
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.design.FluidLightingBackground
import com.daltavan.f1.design.TeamLightingTheme
import com.daltavan.f1.design.TeamPalette
import com.daltavan.f1.ui.theme.GridOneFonts
import java.time.Year
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Driver detail page: hero with the season or career stats, the driver's reference rows and the
 * points timeline. The values passed in show until the detail has loaded.
 */
@Composable
fun DriverStandingDetailScreen(
    driverId: String,
    driverName: String,
    driverCode: String,
    initialTeamId: String,
    teamName: String,
    nationality: String,
    points: Double,
    wins: Int,
    teamColorHex: String,
    onBack: () -> Unit,
) {
    // The context is used for the drawable lookups in DesignAssets.
    val context = LocalContext.current
    // The key includes driverId, so each driver keeps a separate view model and separate loaded
    // data in the store.
    val model: DriverStandingDetailViewModel = viewModel(
        key = "driver_detail_$driverId",
        factory = DriverStandingDetailViewModel.factory(driverId, driverCode),
    )
    // The flow is kept as a State object rather than delegated, so child items receive it and read
    // it themselves.
    val uiState = model.uiState.collectAsState()
    // These four UI states are remembered for the composable's lifetime. The range starts at the
    // current season, the menu is closed, the timeline shows race points and the full list is
    // hidden.
    val selectedRange = remember { mutableStateOf(StandingStatsRange.CurrentSeason) }
    val rangeMenuExpanded = remember { mutableStateOf(false) }
    val selectedTimelineMode = remember { mutableStateOf(DriverTimelineMode.Race) }
    val isTimelinePresented = remember { mutableStateOf(false) }

    val state = uiState.value
    // The range picks which detail feeds the hero, and the career choice stays null until the
    // career load finishes.
    val detail = when (selectedRange.value) {
        StandingStatsRange.CurrentSeason -> state.seasonDetail
        StandingStatsRange.Career -> state.careerDetail
    }
    // The year is read on every composition and is passed to the hero item with the career start
    // year.
    val seasonYear = Year.now().value
    val accentColor = TeamPalette.colorFromHex(
        F1EntityCatalog.teamHexFor(initialTeamId, teamName) ?: teamColorHex,
    )
    // The car number comes from the season detail even when the career range is selected, and it
    // is null until that detail loads.
    val lightingTheme = TeamLightingTheme.driver(
        driverId = driverId,
        driverName = driverName,
        driverCode = driverCode,
        number = state.seasonDetail?.permanentNumber,
        teamId = initialTeamId,
        teamName = teamName,
        fallbackHex = teamColorHex,
    )
    // The nationality from the season detail wins over the caller's value. The flag lookup also
    // gets the catalogue country code for this driver.
    val resolvedNationality = state.seasonDetail?.nationality ?: nationality
    val countryFlagResourceId = DesignAssets.countryFlagResourceId(
        context,
        resolvedNationality,
        F1EntityCatalog.driverCountryCode(driverId, driverCode, driverName),
    )
    // Before the detail loads, the season range shows the wins carried in from the list row.
    val displayedStats = listOf(
        DriverDetailMetricData((detail?.wins ?: if (selectedRange.value == StandingStatsRange.CurrentSeason) wins else 0).toString(), stringResource(R.string.standings_wins)),
        DriverDetailMetricData((detail?.podiums ?: 0).toString(), stringResource(R.string.standings_podiums)),
        DriverDetailMetricData((detail?.polePositions ?: 0).toString(), stringResource(R.string.standings_poles)),
        DriverDetailMetricData((detail?.dnfs ?: 0).toString(), "DNF"),
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 48.dp),
        ) {
            item {
                // The caller's points are passed only for the season range, and the career range
                // gets 0.0 beside the career detail. The range and menu states are passed as State
                // objects so the item can both read and change them.
                DriverStandingDetailItem(
                    driverName = driverName,
                    driverCode = driverCode,
                    accentColor = accentColor,
                    driverResourceId = DesignAssets.driverHeroDetailResourceId(context, driverId, driverName, driverCode),
                    rangeTitle = stringResource(selectedRange.value.titleRes),
                    displayedStats = displayedStats,
                    countryFlagResourceId = countryFlagResourceId,
                    detail = detail,
                    points = if (selectedRange.value == StandingStatsRange.CurrentSeason) points else 0.0,
                    lightingTheme = lightingTheme,
                    selectedRange = selectedRange,
                    rangeMenuExpanded = rangeMenuExpanded,
                    uiState = uiState,
                    seasonYear = seasonYear,
                    careerStartYear = state.careerDetail?.careerStartYear,
                )
            }
            // The info section always uses the season detail, whichever range is selected.
            item {
                DriverInfoItem(
                    driverId = driverId,
                    driverName = driverName,
                    driverCode = driverCode,
                    teamName = teamName,
                    resolvedNationality = resolvedNationality,
                    detail = state.seasonDetail,
                    accentColor = accentColor,
                    driverNumberResourceId = DesignAssets.driverNumberResourceId(context, driverId, driverName, driverCode),
                    teamLogoResourceId = DesignAssets.teamLogoResourceId(context, initialTeamId, teamName),
                    countryFlagResourceId = countryFlagResourceId,
                )
            }
            // The preview shares the mode and presented states with the overlay below, so a tab
            // chosen in one shows in the other.
            item {
                DriverTimelineItem(
                    accentColor = accentColor,
                    uiState = uiState,
                    selectedTimelineMode = selectedTimelineMode,
                    isTimelinePresented = isTimelinePresented,
                )
            }
        }

        IconButton(
            onClick = onBack,
            modifier = Modifier.padding(
                start = 8.dp,
                top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + 4.dp,
            ),
            content = StandingDetailBackIcon,
        )

        // The overlay is composed last so it covers the list and the back button. BackHandler
        // exists only while the overlay is shown, so system back closes the overlay first and does
        // not leave the page.
        if (isTimelinePresented.value) {
            BackHandler { isTimelinePresented.value = false }
            DriverTimelineFullView(
                entries = state.timelineEntries,
                selectedMode = selectedTimelineMode.value,
                onModeSelected = { selectedTimelineMode.value = it },
                accentColor = accentColor,
                onClose = { isTimelinePresented.value = false },
            )
        }
    }
}

/**
 * Draws the driver hero: a watermark code, an optional photo, the flag and name, the range pill
 * with its menu, position and points, and a bottom row with one metric per displayedStats entry.
 * The five counters live here, so they are recreated if the hero leaves composition.
 */
@Composable
internal fun DriverDetailHero(
    driverName: String,
    driverCode: String,
    accentColor: Color,
    driverResourceId: Int?,
    selectedRange: StandingStatsRange,
    rangeTitle: String,
    rangeMenuExpanded: Boolean,
    displayedStats: List<DriverDetailMetricData>,
    isLoading: Boolean,
    countryFlagResourceId: Int?,
    resolvedPoints: Double,
    position: Int?,
    lightingTheme: TeamLightingTheme,
    rangeTitleFor: @Composable (StandingStatsRange) -> String,
    onToggleRangeMenu: () -> Unit,
    onRangeSelected: (StandingStatsRange) -> Unit,
) {
    val topPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val animatedPoints = remember { Animatable(0f) }
    val animatedWins = remember { Animatable(0f) }
    val animatedPodiums = remember { Animatable(0f) }
    val animatedPoles = remember { Animatable(0f) }
    val animatedDnfs = remember { Animatable(0f) }
    // The effect restarts whenever the points target or the stats list changes. Each restart
    // cancels the running animation and hands the new targets and all five counters to
    // animateDriverDetailStats.
    LaunchedEffect(resolvedPoints, displayedStats) {
        animateDriverDetailStats(
            resolvedPoints,
            displayedStats,
            animatedPoints,
            animatedWins,
            animatedPodiums,
            animatedPoles,
            animatedDnfs,
        )
    }
    // The order must match the order of displayedStats built by the screen (wins, podiums, poles,
    // DNF), because the bottom row pairs them by index.
    val animatedStats = listOf(animatedWins, animatedPodiums, animatedPoles, animatedDnfs)

    // The hero is 380 dp tall plus the status-bar inset, and it is clipped so the large watermark
    // and the photo never draw outside it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(380.dp + topPadding)
            .clip(RectangleShape),
    ) {
        FluidLightingBackground(lightingTheme, Modifier.fillMaxSize())
        // Locale.ROOT keeps the uppercased code the same on every device locale, for example under
        // Turkish casing rules for the letter i.
        Text(
            text = driverCode.uppercase(Locale.ROOT),
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = topPadding + 48.dp, end = 16.dp),
            color = Color.White.copy(alpha = 0.2f),
            fontSize = 96.sp,
            fontFamily = GridOneFonts.bebasNeue,
            maxLines = 1,
        )
        // The photo is optional. When present it is anchored bottom-right and cropped to 230 by
        // 300 dp, under the gradient drawn next.
        if (driverResourceId != null) {
            Image(
                painter = painterResource(driverResourceId),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .width(230.dp)
                    .height(300.dp),
                contentScale = ContentScale.Crop,
            )
        }
        // The gradient fades the bottom 120 dp into black so the stats row stays readable over the
        // photo.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(120.dp)
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black))),
        )

        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 24.dp, top = topPadding + 56.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (countryFlagResourceId != null) {
                    Image(
                        painter = painterResource(countryFlagResourceId),
                        contentDescription = null,
                        modifier = Modifier.size(width = 20.dp, height = 14.dp),
                        contentScale = ContentScale.Crop,
                    )
                    Spacer(Modifier.width(8.dp))
                }
                Text(
                    text = driverName,
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The Box anchors the dropdown to the pill, so the menu opens at the pill's position.
            Box {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.Black.copy(alpha = 0.3f))
                        .clickable(onClick = onToggleRangeMenu)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(rangeTitle, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    // The arrow points up while the menu is expanded and down while it is closed.
                    Text(if (rangeMenuExpanded) " ▴" else " ▾", color = accentColor, fontSize = 12.sp)
                }
                // A dismiss request calls the same toggle, so it closes the menu only because the
                // menu is open whenever a dismissal can happen.
                DropdownMenu(
                    expanded = rangeMenuExpanded,
                    onDismissRequest = onToggleRangeMenu,
                    modifier = Modifier.background(Color(0xFF222222)),
                ) {
                    // The menu has one item for each range value, and the current range is drawn
                    // in the accent colour.
                    StandingStatsRange.entries.forEach { range ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    rangeTitleFor(range),
                                    color = if (range == selectedRange) accentColor else Color.White,
                                )
                            },
                            onClick = { onRangeSelected(range) },
                        )
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Bottom) {
                // Position 7 shows as "07" and 12 as "12", while null or non-positive shows "--".
                // Locale.US keeps the digits ASCII.
                DriverDetailHeroMetric(
                    value = position?.takeIf { it > 0 }?.let { String.format(Locale.US, "%02d", it) } ?: "--",
                    label = stringResource(R.string.standings_position),
                )
                // Points show rounded integers while counting and the exact formatted target once
                // the counter stops.
                DriverDetailHeroMetric(
                    value = if (animatedPoints.isRunning) {
                        animatedPoints.value.roundToInt().toString()
                    } else {
                        resolvedPoints.standingsPointsText()
                    },
                    label = stringResource(R.string.standings_points),
                )
                // The small spinner sits beside the points while the view model reports loading.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                        color = Color.White.copy(alpha = 0.72f),
                    )
                }
            }
        }

        Row(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Each metric shows the counter at the same index, which holds the final target once
            // the animation stops. Metrics beyond the four counters fall back to their own text.
            displayedStats.forEachIndexed { index, metric ->
                DriverDetailHeroMetric(
                    value = animatedStats.getOrNull(index)?.value?.roundToInt()?.toString() ?: metric.value,
                    label = metric.label,
                    valueSize = 22,
                )
            }
        }
    }
}

/**
 * The value text defaults to 32 sp for position and points, and the bottom stats row passes 22.
 */
@Composable
private fun DriverDetailHeroMetric(value: String, label: String, valueSize: Int = 32) {
    Column {
        Text(
            text = value,
            color = Color.White,
            fontSize = valueSize.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = GridOneFonts.montserrat,
            maxLines = 1,
        )
        Text(
            text = label,
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = GridOneFonts.montserrat,
            maxLines = 1,
        )
    }
}

/**
 * Shows the driver's team and nationality with optional images, then a birth date row and a social
 * link row, each only when there is data for it.
 */
@Composable
internal fun DriverInfoSection(
    driverId: String,
    driverName: String,
    driverShortName: String,
    teamName: String,
    nationality: String,
    dateOfBirth: String?,
    accentColor: Color,
    driverDrawableRes: Int?,
    teamLogoDrawableRes: Int?,
    countryFlagDrawableRes: Int?,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The profile lookup is recomputed only when one of the three identifiers changes. A null
    // result hides the link row.
    val instagram = remember(driverId, driverShortName, driverName) {
        F1EntityCatalog.driverInstagramProfile(driverId, driverShortName, driverName)
    }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each image appears only when its resource id was found, so a missing asset leaves no
            // empty gap.
            if (driverDrawableRes != null) {
                Image(
                    painter = painterResource(driverDrawableRes),
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    contentScale = ContentScale.Fit,
                )
            }
            if (teamLogoDrawableRes != null) {
                Image(
                    painter = painterResource(teamLogoDrawableRes),
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    contentScale = ContentScale.Fit,
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(teamName, color = accentColor, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (countryFlagDrawableRes != null) {
                        Image(
                            painter = painterResource(countryFlagDrawableRes),
                            contentDescription = null,
                            modifier = Modifier.size(width = 16.dp, height = 11.dp),
                            contentScale = ContentScale.Crop,
                        )
                        Spacer(Modifier.width(6.dp))
                    }
                    Text(nationality, color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp, maxLines = 1)
                }
            }
        }
        // The birth date row is hidden for a null or blank value.
        if (!dateOfBirth.isNullOrBlank()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(16.dp)) { StandingDetailBirthImage() }
                Spacer(Modifier.width(8.dp))
                Text(dateOfBirth, color = Color.White, fontSize = 13.sp)
            }
        }
        if (instagram != null) {
            Row(
                modifier = Modifier.clickable {
                    // runCatching swallows failures to start the activity, such as no installed
                    // app handling the link. FLAG_ACTIVITY_NEW_TASK lets the start work from a
                    // context that is not an activity.
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(instagram.url))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(16.dp)) { StandingDetailSocialMediaIcon() }
                Spacer(Modifier.width(8.dp))
                Text("@${instagram.handle}", color = Color.White, fontSize = 13.sp)
            }
        }
    }
}

/**
 * Picks the race or sprint points and completion flag for the same round, so the preview and the
 * full list read one shape whichever mode is selected.
 */
private fun DriverWeekendTimelineEntry.timelineBar(mode: DriverTimelineMode): DriverTimelineBarEntry =
    when (mode) {
        DriverTimelineMode.Race -> DriverTimelineBarEntry(round, racePoints, raceCompleted)
        DriverTimelineMode.Sprint -> DriverTimelineBarEntry(round, sprintPoints, sprintCompleted)
    }

/**
 * Shows one tab per timeline mode, with the selected mode in the accent colour and the others
 * dimmed.
 */
@Composable
private fun DriverTimelineModeTabs(
    selectedMode: DriverTimelineMode,
    onModeSelected: (DriverTimelineMode) -> Unit,
    accentColor: Color,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        DriverTimelineMode.entries.forEach { mode ->
            Text(
                text = stringResource(mode.titleRes),
                modifier = Modifier.clickable { onModeSelected(mode) },
                color = if (mode == selectedMode) accentColor else Color.White.copy(alpha = 0.6f),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
internal fun DriverTimelinePreviewSection(
    entries: List<DriverWeekendTimelineEntry>,
    selectedMode: DriverTimelineMode,
    onModeSelected: (DriverTimelineMode) -> Unit,
    accentColor: Color,
    onOpenTimeline: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Race mode keeps every weekend, and Sprint mode keeps only weekends that have a sprint.
    val bars = entries
        .filter { selectedMode == DriverTimelineMode.Race || it.hasSprint }
        .map { it.timelineBar(selectedMode) }
    // The tallest bar sets the scale, and null points count as 0. When there are no bars or all of
    // them are 0, the scale is 1.0 so the division below never divides by zero.
    val maxPoints = bars.maxOfOrNull { it.points ?: 0.0 }?.takeIf { it > 0.0 } ?: 1.0
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title and the bar row both open the full list, while taps on the mode tabs only
            // switch the mode.
            Text(
                text = stringResource(R.string.driver_detail_timeline),
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClick = onOpenTimeline),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            DriverTimelineModeTabs(selectedMode, onModeSelected, accentColor)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(96.dp)
                .clickable(onClick = onOpenTimeline),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Bars share the width equally and are scaled against the tallest one. With a maximum
            // of 25, a bar of 18 fills 0.72 of the 96 dp height, and a bar of 0 or null is raised
            // to 0.04 so it still shows as a stub.
            bars.forEach { bar ->
                val fraction = ((bar.points ?: 0.0) / maxPoints).toFloat().coerceIn(0.04f, 1f)
                // Completed sessions use the accent colour, and pending ones stay faint.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(fraction)
                        .clip(RoundedCornerShape(topStart = 2.dp, topEnd = 2.dp))
                        .background(if (bar.isCompleted) accentColor else Color.White.copy(alpha = 0.15f)),
                )
            }
        }
    }
}

/**
 * Full-screen list of every weekend: result, points for the selected session and the running
 * total.
 */
@Composable
private fun DriverTimelineFullView(
    entries: List<DriverWeekendTimelineEntry>,
    selectedMode: DriverTimelineMode,
    onModeSelected: (DriverTimelineMode) -> Unit,
    accentColor: Color,
    onClose: () -> Unit,
) {
    // The filter is the same as in the preview, so both show the same weekends for a given mode.
    val rows = entries.filter { selectedMode == DriverTimelineMode.Race || it.hasSprint }
    // An opaque black full-size column drawn over the page, padded below the status bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(enabled = false) {}
            .padding(top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose, content = StandingDetailBackIcon)
            Text(
                text = stringResource(R.string.driver_detail_timeline),
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            DriverTimelineModeTabs(selectedMode, onModeSelected, accentColor)
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // meetingId is the item key, and keys must be unique within the list, so two entries
            // with the same meetingId make the list fail.
            items(rows, key = { it.meetingId }) { entry ->
                val bar = entry.timelineBar(selectedMode)
                // The result follows the selected mode. A null result shows "--", and results
                // flagged as a status are dimmed instead of using the accent colour.
                val result = when (selectedMode) {
                    DriverTimelineMode.Race -> entry.raceResult
                    DriverTimelineMode.Sprint -> entry.sprintResult
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The round is zero-padded: round 3 shows "R03".
                    Text(
                        text = String.format(Locale.US, "R%02d", entry.round),
                        modifier = Modifier.width(44.dp),
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = 12.sp,
                        fontFamily = GridOneFonts.oswald,
                    )
                    Text(
                        text = entry.raceName,
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = result?.text ?: "--",
                        modifier = Modifier.width(48.dp),
                        color = if (result?.isStatus == true) Color.White.copy(alpha = 0.5f) else accentColor,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Points for the selected session show as "-" when the session has none.
                    Text(
                        text = bar.points?.standingsPointsText() ?: "-",
                        modifier = Modifier.width(40.dp),
                        color = Color.White,
                        fontSize = 13.sp,
                    )
                    // The running total is the entry's own cumulative value, so it does not change
                    // when the mode changes.
                    Text(
                        text = entry.cumulativePoints.standingsPointsText(),
                        modifier = Modifier.width(48.dp),
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 13.sp,
                        fontFamily = GridOneFonts.oswald,
                    )
                }
            }
        }
    }
}
