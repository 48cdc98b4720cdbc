/*
 * Builds the constructor detail page in Compose. A view model keyed by team loads the season
 * detail and the career detail, and the screen turns that state into two parts: a hero with five
 * animated season counters, and a list of driver rows followed by reference rows. Values passed in
 * by the caller (points, wins, colour hex) fill the hero until the season detail arrives.
 * constructorDetailRows flattens the two details into row data, and ConstructorInfoRow draws each
 * row with an image, icon or letter badge. ConstructorDetailHero receives the counters as plain
 * floats and decides, for points only, whether to show the counting value or the final formatted
 * text.
 */
package com.daltavan.f1.feature.standings

import android.content.Context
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.toArgb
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
import com.daltavan.f1.data.repository.ConstructorDriverSummary
import com.daltavan.f1.data.repository.ConstructorStandingDetail
import com.daltavan.f1.data.repository.standingsPointsText
import com.daltavan.f1.design.DesignAssets
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.design.FluidLightingBackground
import com.daltavan.f1.design.TeamLightingTheme
import com.daltavan.f1.design.TeamPalette
import com.daltavan.f1.ui.theme.GridOneFonts
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Constructor detail page: hero with the season stats, then the drivers (a tap opens the driver)
 * and the team's reference rows.
 */
@Composable
fun ConstructorStandingDetailScreen(
    teamId: String,
    teamName: String,
    nationality: String,
    points: Double,
    wins: Int,
    teamColorHex: String,
    onBack: () -> Unit,
    onDriverClick: (ConstructorDriverSummary) -> Unit,
) {
    // The context is needed outside composition because constructorDetailRows resolves drawable
    // ids and label strings with it.
    val context = LocalContext.current
    // The key includes teamId so each team gets its own view model instance in the store; without
    // it, opening a second team would reuse the first team's instance and show its loaded data.
    val model: ConstructorStandingDetailViewModel = viewModel(
        key = "constructor_detail_$teamId",
        factory = ConstructorStandingDetailViewModel.factory(teamId, teamName),
    )
    // Each new state emitted by the view model recomposes the screen, so seasonDetail and
    // careerDetail are both null until the first load succeeds.
    val uiState by model.uiState.collectAsState()
    val detail = uiState.seasonDetail
    val career = uiState.careerDetail
    // Colour lookup order is the catalogue hex for this team first, then the hex passed in by the
    // caller.
    val accentColor = TeamPalette.colorFromHex(F1EntityCatalog.teamHexFor(teamId, teamName) ?: teamColorHex)
    val lightingTheme = TeamLightingTheme.team(teamId, teamName, teamColorHex)
    // A blank chassis from the season detail counts as missing, so the catalogue code is used
    // instead of an empty watermark.
    val chassisCode = detail?.chassis?.takeIf { it.isNotBlank() } ?: F1EntityCatalog.teamChassisCode(teamId, teamName)

    // Each counter starts at 0 and is remembered across recompositions, so a later reload animates
    // from the value last shown rather than from zero.
    val animatedPoints = remember { Animatable(0f) }
    val animatedWins = remember { Animatable(0f) }
    val animatedPodiums = remember { Animatable(0f) }
    val animatedPoles = remember { Animatable(0f) }
    val animatedDnfs = remember { Animatable(0f) }
    // The effect is keyed on detail, so when the loaded detail changes it is cancelled and
    // restarted, retargeting all five counters. Each counter runs in its own child coroutine so
    // they animate together instead of one after another. Before loading, points and wins target
    // the caller's values and podiums, poles and DNFs target 0.
    LaunchedEffect(detail) {
        launch { animateStandingPoints(animatedPoints, (detail?.points ?: points).toFloat()) }
        launch { animateStandingWins(animatedWins, (detail?.wins ?: wins).toFloat()) }
        launch { animateStandingPodiums(animatedPodiums, (detail?.podiums ?: 0).toFloat()) }
        launch { animateStandingPoles(animatedPoles, (detail?.polePositions ?: 0).toFloat()) }
        launch { animateStandingDnfs(animatedDnfs, (detail?.dnfs ?: 0).toFloat()) }
    }
    // The career detail supplies the reference rows and the season detail stands in for it until
    // the career loads. Driver rows always come from the season detail.
    val detailRows = constructorDetailRows(context, detail, career ?: detail, nationality)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // The LazyColumn fills the whole Box, and the bottom padding leaves 48 dp of empty space
        // below the last row.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 48.dp),
        ) {
            item {
                // toArgb gives a signed Int, and toLong sign-extends it. The mask keeps only the
                // low 32 bits, so the Long reads as 0xAARRGGBB: opaque red gives toArgb -65536,
                // toLong 0xFFFFFFFFFFFF0000, masked 0xFFFF0000. For the rank text, position 3
                // becomes "P3", and a null or non-positive position becomes "--".
                ConstructorStandingDetailItem(
                    teamId = teamId,
                    teamName = teamName,
                    chassisCode = chassisCode,
                    accentColor = accentColor.toArgb().toLong() and 0xFFFFFFFFL,
                    lightingTheme = lightingTheme,
                    animatedPoints = animatedPoints,
                    detail = detail,
                    fallbackPoints = points,
                    animatedWins = animatedWins,
                    animatedPodiums = animatedPodiums,
                    animatedPoles = animatedPoles,
                    animatedDnfs = animatedDnfs,
                    heroRankText = detail?.position?.takeIf { it > 0 }?.let { "P$it" } ?: "--",
                    duoTrailingOffset = 0f,
                )
            }
            // This call sits in the list builder scope rather than inside an item block, and it
            // gets the row data, the driver tap handler and the accent colour.
            ConstructorStandingDetailItem(detailRows, onDriverClick, accentColor)
        }

        // The button is drawn after the list inside the same Box, so it stays on top and does not
        // scroll. Its top padding places it 4 dp below the status bar.
        IconButton(
            onClick = onBack,
            modifier = Modifier.padding(
                start = 8.dp,
                top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + 4.dp,
            ),
            content = StandingDetailBackIcon,
        )
    }
}

/**
 * Driver rows first, then the reference rows. The reference comes from the career detail, falling
 * back to the season detail while the career is not loaded.
 */
internal fun constructorDetailRows(
    context: Context,
    season: ConstructorStandingDetail?,
    reference: ConstructorStandingDetail?,
    nationality: String,
): List<ConstructorDetailRowData> {
    // A null season detail yields no driver rows. The fallback symbol is the first character of
    // the driver code, or an empty string when the code is empty.
    val driverRows = season?.drivers.orEmpty().map { driver ->
        ConstructorDetailRowData(
            driver = driver,
            assetResourceId = DesignAssets.driverThumbnailResourceId(context, driver.driverId, driver.fullName, driver.code),
            flagResourceId = DesignAssets.countryFlagResourceId(
                context,
                driver.nationality,
                F1EntityCatalog.driverCountryCode(driver.driverId, driver.code, driver.fullName),
            ),
            shortCode = driver.code,
            title = driver.fullName,
            subtitle = "${driver.points.standingsPointsText()} PTS",
            fallbackSymbol = driver.code.take(1),
        )
    }
    // Without reference detail the result is just the driver rows, which may be an empty list.
    if (reference == null) return driverRows
    // Missing text fields become empty strings, which row later turns into "--". Missing
    // championship counts become 0, so they display as "0". Debut prefers the first race name,
    // then the career start year as text.
    val info = ConstructorReferenceInfo(
        chassis = reference.chassis.orEmpty(),
        powerUnit = reference.powerUnit.orEmpty(),
        principal = reference.teamPrincipal.orEmpty(),
        debut = reference.firstRaceName ?: reference.careerStartYear?.toString().orEmpty(),
        constructorChampionships = reference.constructorChampionships ?: 0,
        driverChampionships = reference.driverChampionships ?: 0,
        headquarters = reference.headquarters.orEmpty(),
    )
    // Local builder for the reference rows. A blank title becomes "--", the subtitle is the
    // localised label, and numeric marks titles that ConstructorInfoRow draws in the numeric font.
    fun row(title: String, labelRes: Int, symbol: String, iconKind: ConstructorIconKind? = null, numeric: Boolean = false) =
        ConstructorDetailRowData(
            iconKind = iconKind,
            title = title.ifBlank { "--" },
            subtitle = context.getString(labelRes),
            fallbackSymbol = symbol,
            isNumericTitle = numeric,
        )
    // The order is fixed: drivers first, then seven reference rows. Headquarters falls back to the
    // caller's nationality, and then to "--" through row if that is blank too.
    return driverRows + listOf(
        row(info.chassis, R.string.standings_chassis, "C"),
        row(info.powerUnit, R.string.standings_power_unit, "E", ConstructorIconKind.Engine),
        row(info.principal, R.string.standings_team_principal, "P", ConstructorIconKind.Person),
        row(info.debut, R.string.standings_first_race, "D"),
        row(info.constructorChampionships.toString(), R.string.standings_constructor_championships, "T", ConstructorIconKind.Trophy, true),
        row(info.driverChampionships.toString(), R.string.standings_driver_championships, "T", ConstructorIconKind.Trophy, true),
        row(info.headquarters.ifBlank { nationality }, R.string.standings_headquarters, "H"),
    )
}

/**
 * Draws the constructor hero, 360 dp tall plus the status-bar inset. The counters arrive as Float
 * snapshots, so the caller must read them from running Animatables on each frame to show the
 * count-up. The lighting background fills the whole box and is clipped to it.
 */
@Composable
internal fun ConstructorDetailHero(
    teamId: String,
    teamName: String,
    chassisCode: String,
    accentColor: Long,
    lightingTheme: TeamLightingTheme,
    animatedPoints: Float,
    targetPoints: Double,
    isPointsAnimating: Boolean,
    animatedWins: Float,
    animatedPodiums: Float,
    animatedPoles: Float,
    animatedDnfs: Float,
    heroRankText: String,
    duoTrailingOffset: Float,
) {
    val context = LocalContext.current
    val topPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // A null resource id means no car image is drawn, and the text column still lays out the same
    // way.
    val carRes = DesignAssets.teamHeroResourceId(context, teamId, teamName, preferDetailVariant = true)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(360.dp + topPadding)
            .clip(RectangleShape),
    ) {
        FluidLightingBackground(lightingTheme, Modifier.fillMaxSize())
        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 24.dp, top = topPadding + 56.dp),
        ) {
            // Chassis code shown as a faint oversized watermark above the team name, limited to
            // one line.
            Text(
                text = chassisCode.uppercase(),
                color = Color.White.copy(alpha = 0.2f),
                fontSize = 52.sp,
                fontFamily = GridOneFonts.bebasNeue,
                maxLines = 1,
            )
            Text(
                text = teamName,
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // accentColor is the Long built by the caller and is read here as 0xAARRGGBB.
            Text(
                text = heroRankText,
                color = Color(accentColor),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = GridOneFonts.oswald,
            )
        }
        if (carRes != null) {
            // duoTrailingOffset is applied in dp after TopEnd alignment, so a positive value
            // pushes the car rightwards and partly outside the clipped box.
            Image(
                painter = painterResource(carRes),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = duoTrailingOffset.dp)
                    .padding(top = topPadding + 120.dp)
                    .size(width = 240.dp, height = 140.dp),
                contentScale = ContentScale.Fit,
            )
        }
        // This gradient fades the lower 120 dp into black so the metrics row stays readable over
        // the lighting and the car, and the hero blends into the black page.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(120.dp)
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black))),
        )
        Row(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // While the points counter runs it shows rounded integers; when the counter stops, the
            // exact target is formatted by standingsPointsText. A total of 12.5 counts up through
            // rounded values and only shows its formatted form at the end.
            ConstructorHeroMetric(
                if (isPointsAnimating) animatedPoints.roundToInt().toString() else targetPoints.standingsPointsText(),
                stringResource(R.string.standings_points),
            )
            // Wins, podiums, poles and DNFs always show the counter value rounded to an integer,
            // which is the final target once the animation ends.
            ConstructorHeroMetric(animatedWins.roundToInt().toString(), stringResource(R.string.standings_wins))
            ConstructorHeroMetric(animatedPodiums.roundToInt().toString(), stringResource(R.string.standings_podiums))
            ConstructorHeroMetric(animatedPoles.roundToInt().toString(), stringResource(R.string.standings_poles))
            ConstructorHeroMetric(animatedDnfs.roundToInt().toString(), "DNF")
        }
    }
}

/**
 * One stat of the hero: a bold value above a dimmer small label, in the same font.
 */
@Composable
private fun ConstructorHeroMetric(value: String, label: String) {
    Column {
        Text(value, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = GridOneFonts.montserrat)
        Text(label, color = Color.White.copy(alpha = 0.7f), fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = GridOneFonts.montserrat)
    }
}

/**
 * Draws one list row 64 dp tall with a hairline divider below it. The row is clickable only when
 * onClick is non-null, so reference rows passed without a handler ignore taps.
 */
@Composable
internal fun ConstructorInfoRow(
    rowData: ConstructorDetailRowData,
    accentColor: Color,
    onClick: (() -> Unit)?,
) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.08f)),
                contentAlignment = Alignment.Center,
            ) {
                // A null iconKind maps to no icon, which lets the badge fall through to the
                // letter.
                val icon = when (rowData.iconKind) {
                    ConstructorIconKind.Trophy -> Icons.Filled.Star
                    ConstructorIconKind.NoSign -> Icons.Filled.Clear
                    ConstructorIconKind.Engine -> Icons.Filled.Build
                    ConstructorIconKind.Person -> Icons.Filled.Person
                    null -> null
                }
                when {
                    // Badge priority is the asset image first, then the icon tinted in the accent
                    // colour, then the fallback symbol as text.
                    rowData.assetResourceId != null -> Image(
                        painter = painterResource(rowData.assetResourceId),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                    icon != null -> Icon(icon, contentDescription = null, tint = accentColor, modifier = Modifier.size(20.dp))
                    else -> Text(rowData.fallbackSymbol, color = accentColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.width(12.dp))
            // The text column takes the remaining width, so the flag and code stay at the right
            // edge and long titles are cut with an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = rowData.title,
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = if (rowData.isNumericTitle) GridOneFonts.oswald else null,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(rowData.subtitle, color = Color.White.copy(alpha = 0.55f), fontSize = 12.sp, maxLines = 1)
            }
            // The flag and its 8 dp gap appear together, only when a flag resource was found.
            if (rowData.flagResourceId != null) {
                Image(
                    painter = painterResource(rowData.flagResourceId),
                    contentDescription = null,
                    modifier = Modifier.size(width = 20.dp, height = 14.dp),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(8.dp))
            }
            // Only a non-empty short code is shown, in the accent colour.
            if (rowData.shortCode.isNotEmpty()) {
                Text(rowData.shortCode, color = accentColor, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = GridOneFonts.oswald)
            }
        }
        // The 0.5 dp divider sits outside the clickable Row, so it is not part of the tap area.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(Color.White.copy(alpha = 0.12f)),
        )
    }
}
