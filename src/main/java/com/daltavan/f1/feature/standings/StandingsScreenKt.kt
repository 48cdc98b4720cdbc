package com.daltavan.f1.feature.standings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.design.DesignAssets
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.design.FluidLightingBackground
import com.daltavan.f1.design.TeamLightingTheme
import com.daltavan.f1.design.TeamPalette
import com.daltavan.f1.ui.theme.GridOneFonts
import com.daltavan.f1.ui.theme.GridOneTypography
import java.util.Locale

// Hero section of the constructor standings: lighting background, team car,
// position and points, and the favourite constructor's driver contributions.
@Composable
private fun ConstructorStandingsHero(
    state: StandingsUiState,
    onDriverClick: (DriverStanding) -> Unit = {},
    animate: Boolean = true,
    onClick: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // With no favourite constructor the hero shows the leading one. Both can be null, so every
    // value below keeps a fallback and the hero still renders.
    val standing = state.favoriteConstructor ?: state.leadingConstructor
    val constructorCard = state.favoriteConstructorCard
    val carRes = standing?.let { DesignAssets.teamWidgetCarResourceId(context, it.teamId, it.teamName) }
    // Every top offset and the total height add the status-bar inset. Content then sits below the
    // status bar while the background extends behind it.
    val topPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Id and name come from the constructor card first and from the standing second, so theme and
    // colour follow the favourite card when it is loaded.
    val theme = TeamLightingTheme.team(constructorCard?.constructorId ?: standing?.teamId, constructorCard?.name ?: standing?.teamName, standing?.teamColorHex)
    // Colour source order is the catalog hex for the team, then the standing's own hex, then
    // white.
    val baseColor = TeamPalette.colorFromHex(
        F1EntityCatalog.teamHexFor(constructorCard?.constructorId ?: standing?.teamId, constructorCard?.name ?: standing?.teamName)
            ?: standing?.teamColorHex
            ?: "#FFFFFF"
    )
    // Blank names count as missing, so the big text never renders empty. It falls back to "--",
    // and to "F1" for the chassis.
    val displayTeamName = constructorCard?.name?.takeIf { it.isNotBlank() } ?: standing?.teamName?.takeIf { it.isNotBlank() } ?: "--"
    val displayChassis = constructorCard?.chassis?.takeIf { it.isNotBlank() } ?: standing?.teamCode?.takeIf { it.isNotBlank() } ?: "F1"
    
    // At most two driver contributions are shown
    val contributions = (constructorCard?.driversContribution ?: emptyList()).take(2)

    // The click is disabled when onClick is null, so the hero takes no clicks then.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(364.dp + topPadding)
            .clip(RectangleShape)
            .background(Color.Black)
            .clickable(enabled = onClick != null) { onClick?.invoke() }
    ) {
        // Children are drawn in order, so the lighting is the bottom layer and the gradient, text,
        // car and stats stack above it.
        FluidLightingBackground(theme, Modifier.fillMaxSize(), animate)
        
        // 1. Backdrop Gradient
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(60.dp + topPadding)
                .background(
                    Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.35f), Color.Transparent))
                )
        )
        
        // 2. Large Background Text
        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 24.dp, top = 64.dp + topPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // CJK text skips uppercasing and uses miSans instead of bebasNeue. Only the chassis
            // line is uppercased.
            val chassisCjk = GridOneTypography.isCjk(displayChassis)
            val teamNameCjk = GridOneTypography.isCjk(displayTeamName)
            Text(
                text = if (chassisCjk) displayChassis else displayChassis.uppercase(),
                color = Color.White.copy(alpha = 0.20f),
                fontSize = 52.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = if (chassisCjk) GridOneFonts.miSans else GridOneFonts.bebasNeue,
                maxLines = 1,
                lineHeight = 52.sp,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = displayTeamName,
                color = Color.White.copy(alpha = 0.20f),
                fontSize = 52.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = if (teamNameCjk) GridOneFonts.miSans else GridOneFonts.bebasNeue,
                maxLines = 1,
                lineHeight = 52.sp,
                overflow = TextOverflow.Ellipsis
            )
        }
        
        // 3. Car Image
        if (carRes != null) {
            // The car image is drawn only when a resource id resolved. There is none when no
            // standing exists.
            Image(
                painter = painterResource(id = carRes),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 72.dp + topPadding)
                    .size(227.dp, 133.dp),
                contentScale = ContentScale.Fit
            )
        }
        
        // 4. Position and points
        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 24.dp, top = 180.dp + topPadding),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // A null or non-positive position shows "--". Otherwise it is zero-padded to two
            // digits, e.g. 3 gives "03".
            val posText = if ((standing?.position ?: 0) > 0) "%02d".format(Locale.US, standing?.position) else "--"
            val ptsValue = standing?.points ?: 0.0
            // Whole-number points drop the decimal and others keep one place, e.g. 25.0 gives "25"
            // and 12.5 gives "12.5". Locale.US keeps the decimal point a dot.
            val ptsText = if (ptsValue == ptsValue.toInt().toDouble()) ptsValue.toInt().toString() else "%.1f".format(Locale.US, ptsValue)
            
            Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
                Text(posText, color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold, fontFamily = GridOneFonts.montserrat, lineHeight = 34.sp)
                Text("POS", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = GridOneFonts.montserrat)
            }
            Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
                Text(ptsText, color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold, fontFamily = GridOneFonts.montserrat, lineHeight = 34.sp)
                Text("PTS", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = GridOneFonts.montserrat)
            }
        }
        
        // 5. Driver contributions
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 180.dp + topPadding, end = 24.dp)
                .width(140.dp)
        ) {
            // The spinner shows only while there are no contributions and the card is loading.
            // With neither, this area stays empty.
            if (contributions.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    contributions.take(2).forEach { contribution ->
                        val teamColor = standing?.teamColorHex
                        ConstructorContributionCard(
                            contribution,
                            baseColor,
                            displayTeamName,
                            teamColor,
                            if (contribution.driverId.isNotBlank()) {
                                {
                                    // Builds a DriverStanding from the contribution alone, so
                                    // fields the contribution lacks are null. The team name falls
                                    // back to the displayed name when there is no standing.
                                    onDriverClick(DriverStanding(
                                        rank = '\u0000',
                                        code = contribution.driverId,
                                        fullName = contribution.driverName,
                                        fullNameCjk = null,
                                        firstName = null,
                                        lastName = null,
                                        countryCode = contribution.nationality?.toFlagEmoji(),
                                        nationality = contribution.nationality,
                                        teamName = standing?.teamName ?: displayTeamName,
                                        teamCode = standing?.teamCode,
                                        points = contribution.points,
                                        teamId = standing?.teamId,
                                        driverId = contribution.driverId
                                    ))
                                }
                            } else {
                                null
                            }
                        )
                    }
                }
            } else if (state.isFavoriteConstructorCardLoading) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(24.dp)
                        .align(Alignment.Center),
                    strokeWidth = 2.dp,
                    color = Color.White.copy(alpha = 0.72f)
                )
            }
        }
        
        // Bottom Divider
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(0.5.dp)
                .background(Color.White.copy(alpha = 0.15f))
        )
    }
}
