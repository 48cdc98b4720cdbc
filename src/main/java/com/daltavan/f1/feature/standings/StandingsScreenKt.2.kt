package com.daltavan.f1.feature.standings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.data.repository.standingsPointsText
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.ui.theme.GridOneFonts
import com.daltavan.f1.ui.theme.GridOneTypography
import com.daltavan.f1.util.GridOneLocale
import java.util.Locale

// One driver's row in the standings list: position, name, team, points and the highlight divider.
@Composable
internal fun DriverStandingRow(
    standing: DriverStanding,
    highlighted: Boolean,
    onClick: () -> Unit
) {
            val context = LocalContext.current
            val localeKey = GridOneLocale.currentBackendLocaleKey(context)
            // Resolved with the backend locale key, so the shown name follows the app locale
            // rather than always being standing.driverName.
            val displayName = F1EntityCatalog.driverDisplayName(
                standing.driverCode,
                standing.driverName,
                null,
                standing.driverName,
                localeKey
            )

            // The same accent color is used only for the team name text below.
            val teamColor = driverStandingAccentColor(standing)

            // The 16dp side padding wraps both the row and the divider, so the divider is inset to
            // the same edges as the content.
            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            // Row minus the highlight divider — the divider sits outside the tap target.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(83.dp)
                    .clickable(onClick = onClick),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Position number, zero-padded — 01, 02, 03...
                Text(
                    text = String.format(Locale.US, "%02d", standing.position),
                    modifier = Modifier.width(24.dp),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = GridOneFonts.oswald
                )

                // weight(1f) gives the name column all width left after the 24dp position cell and
                // the points column, so a long name or team ellipsizes on one line instead of
                // pushing the points off the row.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Driver display name
                    val driverFamily = GridOneTypography.driverNameFamily(displayName)
                    // The font family is chosen from the resolved displayName, not the raw
                    // driverName, so it matches the text actually drawn.
                    Text(
                        text = displayName,
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = driverFamily,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Team name in the driver's accent color
                    Text(
                        text = F1EntityCatalog.sanitizedRankingDisplayText(standing.teamName),
                        color = teamColor,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = GridOneTypography.teamNameFamily(standing.teamName),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                // This column has no fixed width and takes the width of its widest text, so larger
                // point totals shrink the name column.
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.End
                ) {
                    // Total season points
                    Text(
                        text = standingsPointsText(standing.points),
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = GridOneFonts.oswald,
                        maxLines = 1
                    )
                    // "PTS" sublabel
                    Text(
                        text = "PTS",
                        color = Color.White.copy(alpha = 0.5f),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = GridOneFonts.montserrat,
                        maxLines = 1
                    )
                }
            }

            // Highlight divider is a separate non-clickable element below the row,
            // shown only when the row is highlighted.
            if (highlighted) {
                // With the divider, a highlighted row is 83.5dp tall against 83dp otherwise, so
                // rows in a list are not all the same height.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(0.5.dp)
                        .background(Color.White.copy(alpha = 0.15f))
                )
            }
            }
}
