package com.daltavan.f1.feature.standings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.daltavan.f1.data.repository.standingsPointsText
import com.daltavan.f1.design.DesignAssets
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.design.FluidLightingBackground
import com.daltavan.f1.design.TeamLightingTheme
import com.daltavan.f1.ui.theme.GridOneFonts
import com.daltavan.f1.ui.theme.GridOneTypography
import com.daltavan.f1.util.GridOneLocale
import java.util.Locale

@Composable
private fun DriverStandingsHero(
    state: StandingsUiState,
    fluidLightingEnabled: Boolean = true,
    onFavoriteDriverClick: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // Prefers the favorite driver and otherwise shows the leading driver. If both are null, the
    // hero renders nothing, not even its height.
    val favoriteDriver = state.favoriteDriver ?: state.leadingDriver
    if (favoriteDriver == null) return
    // The card may be null. Every field below reads the card first and falls back to the matching
    // favoriteDriver field.
    val card = state.favoriteDriverCard

    // The hero grows by the status bar inset so the 388dp design area always starts below the bar.
    // For example, a 24dp inset gives a total height of 412dp.
    val statusBarTopPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val localeKey = GridOneLocale.currentBackendLocaleKey(context)
    val portraitRes = DesignAssets.driverHalfBodyResourceId(
        context = context,
        driverId = favoriteDriver.driverId,
        driverName = favoriteDriver.driverName,
        driverCode = card?.code ?: favoriteDriver.driverCode,
    )
    // 经中心化词典取显式双段名
    val driverNameParts = F1EntityCatalog.driverDisplayNameParts(
        driverId = card?.code ?: favoriteDriver.driverCode,
        fullName = listOfNotNull(card?.givenName, card?.familyName).joinToString(" ").ifBlank {
            // If the card has no given or family name, the joined string is empty and the plain
            // driverName is used instead.
            favoriteDriver.driverName
        },
        number = card?.permanentNumber?.toString(),
        fallbackName = favoriteDriver.driverName,
        localeKey = localeKey,
    )
    val heroBaseHeight = 388.dp
    val heroTotalHeight = statusBarTopPadding + heroBaseHeight
    val theme = TeamLightingTheme.driver(
        driverId = favoriteDriver.driverId,
        driverName = listOfNotNull(card?.givenName, card?.familyName).joinToString(" ").ifBlank {
            favoriteDriver.driverName
        },
        driverCode = card?.code ?: favoriteDriver.driverCode,
        driverNumber = card?.permanentNumber,
        constructorId = card?.constructorId ?: favoriteDriver.teamId,
        constructorName = card?.constructorName ?: favoriteDriver.teamName,
        colorHex = favoriteDriver.teamColorHex,
    )

    // Clipping keeps the offset watermark and the portrait from drawing outside the hero. The
    // click is only enabled when a callback exists, so without one the hero has no click behavior.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(heroTotalHeight)
            .clip(RectangleShape)
            .clickable(enabled = onFavoriteDriverClick != null) { onFavoriteDriverClick?.invoke() },
        contentAlignment = Alignment.TopStart,
    ) {
        FluidLightingBackground(
            theme = theme,
            modifier = Modifier.fillMaxSize(),
            enabled = fluidLightingEnabled,
        )

        // ── Top header fade ──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(statusBarTopPadding + 60.dp)
                .align(Alignment.TopCenter)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(Color.Black.copy(alpha = 0.35f), Color.Transparent),
                    ),
                ),
        )

        // ── Top alpha watermark name ──
        val isCjk = GridOneTypography.isCjk(driverNameParts.first) || GridOneTypography.isCjk(driverNameParts.second)
        // If either name part is CJK, both lines are treated as CJK. They are not uppercased and
        // use the CJK font and weight.
        val line1 = if (isCjk) driverNameParts.first else driverNameParts.first.uppercase()
        val line2 = if (isCjk) driverNameParts.second else driverNameParts.second.uppercase()
        val headerFontFamily = if (isCjk) GridOneFonts.miSans else GridOneFonts.bebasNeue
        val headerFontWeight = if (isCjk) FontWeight.Bold else FontWeight.Normal

        // The z-order is watermark 2, portrait 3, stats 5 and divider 6. The portrait therefore
        // covers the watermark but sits under the stats.
        BoxWithConstraints(
            modifier = Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .padding(start = 24.dp)
                .padding(end = 24.dp)
                .offset(y = statusBarTopPadding + 72.dp)
                .zIndex(2f),
        ) {
            val textMeasurer = rememberTextMeasurer()
            val density = LocalDensity.current
            // The text is measured again only when the width, text, font or density changes. The
            // measurer itself is remembered and is not a key.
            val baseFontSizeSp = remember(
                maxWidth,
                line1,
                line2,
                headerFontFamily,
                headerFontWeight,
                density,
            ) {
                val baseSizeSp = 64.sp
                val textStyle = TextStyle(
                    fontSize = baseSizeSp,
                    fontWeight = headerFontWeight,
                    fontFamily = headerFontFamily,
                )

                // Blank lines are ignored so they cannot set the width. If both lines are blank,
                // the width is 0f.
                val longestLineWidthDp = listOf(line1, line2)
                    .filter { it.isNotBlank() }
                    .maxOfOrNull { line ->
                        with(density) {
                            // Each line is measured at 64sp and converted from pixels to a dp
                            // value. For example, 320px at density 2 gives 160f.
                            textMeasurer.measure(AnnotatedString(line), textStyle).size.width.toDp().value
                        }
                    } ?: 0f
                // Passes the widest line measured at 64sp together with the available width. The
                // returned number is used directly as the font size in sp.
                val target = com.daltavan.f1.feature.standings.fitStandingsWatermarkFontSize(
                    baseFontSizeDp = longestLineWidthDp,
                    maxWidth = this.maxWidth,
                ).sp
                target
            }

            // Negative spacing pulls the two watermark lines into each other. The overlap is 8dp
            // for Latin text and 4dp for CJK text.
            Column(
                verticalArrangement = Arrangement.spacedBy(if (isCjk) (-4).dp else (-8).dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A blank line is left out entirely, so the negative spacing does not shift the
                // other line.
                if (line1.isNotBlank()) {
                    Text(
                        text = line1,
                        color = Color.White.copy(alpha = 0.20f),
                        fontSize = baseFontSizeSp,
                        fontWeight = headerFontWeight,
                        fontFamily = headerFontFamily,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
                if (line2.isNotBlank()) {
                    Text(
                        text = line2,
                        color = Color.White.copy(alpha = 0.20f),
                        fontSize = baseFontSizeSp,
                        fontWeight = headerFontWeight,
                        fontFamily = headerFontFamily,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }

        // ── Driver portrait ──
        if (portraitRes != null) {
            val portraitPainter = painterResource(portraitRes)
            Image(
                painter = portraitPainter,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = heroTotalHeight - heroBaseHeight)
                    .width(259.dp)
                    .height(heroBaseHeight)
                    .graphicsLayer(alpha = 0.99f)
                    .drawWithContent {
                        drawContent()
                        // DstIn keeps the portrait where the gradient is opaque. The portrait
                        // stays solid for the top 55% and fades to transparent at the bottom edge.
                        drawRect(
                            brush = Brush.verticalGradient(
                                0f to Color.White,
                                0.55f to Color.White,
                                1f to Color.Transparent,
                            ),
                            blendMode = BlendMode.DstIn,
                        )
                    }
                    .zIndex(3f),
                contentScale = ContentScale.Crop,
            )
        }

        // ── POS/PTS stats ──
        val positionText = (card?.position ?: favoriteDriver.position).let { if (it > 0) String.format(Locale.US, "%02d", it) else "--" }
        // Card points take precedence over the standings entry's points.
        val pointsText = standingsPointsText((card?.points ?: favoriteDriver.points))

        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 24.dp)
                .offset(y = statusBarTopPadding + 192.dp)
                .zIndex(5f),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(0.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The position is zero-padded to two digits using Locale.US, so 7 becomes "07". A
                // position of zero or less shows "--".
                Text(
                    text = positionText,
                    color = Color.White,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = GridOneFonts.montserrat,
                    maxLines = 1,
                )
                Text(
                    text = "POS",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = GridOneFonts.montserrat,
                    maxLines = 1,
                )
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(0.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = pointsText,
                    color = Color.White,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = GridOneFonts.montserrat,
                    maxLines = 1,
                )
                Text(
                    text = "PTS",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = GridOneFonts.montserrat,
                    maxLines = 1,
                )
            }
        }

        // This hairline marks the hero's bottom edge and is drawn above all other layers.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(0.5.dp)
                .background(Color.White.copy(alpha = 0.15f))
                .zIndex(6f),
        )
    }
}
