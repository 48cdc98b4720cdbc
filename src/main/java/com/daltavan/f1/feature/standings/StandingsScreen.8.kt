package com.daltavan.f1.feature.standings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.data.repository.ConstructorStanding
import com.daltavan.f1.data.repository.standingsPointsText
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.ui.theme.GridOneFonts
import com.daltavan.f1.ui.theme.GridOneTypography
import java.util.Locale

// Draws one constructor row (position, team name and code, points), with an optional divider at its bottom edge.
@Composable
internal fun ConstructorStandingRow(
    standing: ConstructorStanding,
    showDivider: Boolean,
    onClick: () -> Unit,
) {
    val accentColor = constructorStandingAccentColor(standing)
    // Horizontal padding sits on the outer column, so the divider is inset to match the row
    // content.
    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        // Only this row is clickable; the divider and side padding do not respond to taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(83.dp)
                .clickable(onClick = onClick),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Locale.US keeps the position in ASCII digits whatever the device locale. %02d pads
            // to two places, so 3 shows as "03" and 12 as "12". Three-digit positions are not cut,
            // so they may overflow the fixed 24dp column.
            Text(
                text = String.format(Locale.US, "%02d", standing.position),
                modifier = Modifier.width(24.dp),
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = GridOneFonts.oswald,
            )

            // weight(1f) gives the name column all leftover width, which keeps the points pinned
            // to the end. Single-line ellipsis stops a long team name from pushing them out.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = F1EntityCatalog.sanitizedRankingDisplayText(standing.teamName),
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = GridOneTypography.teamNameFamily(standing.teamName),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // A null or blank team code falls back to "F1", so the second line never renders
                // empty.
                Text(
                    text = standing.teamCode?.takeIf { it.isNotBlank() } ?: "F1",
                    color = accentColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = GridOneFonts.montserrat,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }

            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.End,
            ) {
                Text(
                    text = standingsPointsText(standing.points),
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = GridOneFonts.oswald,
                    maxLines = 1,
                )
                Text(
                    text = "PTS",
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = GridOneFonts.montserrat,
                    maxLines = 1,
                )
            }
        }

        // The caller decides per row, for example to omit the divider under the last entry.
        if (showDivider) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(Color.White.copy(alpha = 0.15f)),
            )
        }
    }
}
