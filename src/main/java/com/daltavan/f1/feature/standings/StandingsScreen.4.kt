package com.daltavan.f1.feature.standings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.data.repository.FavoriteConstructorDriverContribution
import com.daltavan.f1.data.repository.standingsPointsText
import com.daltavan.f1.design.DriverCircularAvatarView
import com.daltavan.f1.ui.theme.GridOneFonts

@Composable
private fun ConstructorContributionCard(
    contribution: FavoriteConstructorDriverContribution,
    color: Color,
    primaryColor: String?,
    secondaryColor: String?,
    onClick: (() -> Unit)? = null
) {
    val displayName = contributionDisplayName(contribution)
    // Blank values count as missing. The label falls back from code to family name to display
    // name, and ends at driverId.
    val shortName = contribution.code?.takeIf { it.isNotBlank() }
        ?: contribution.familyName?.takeIf { it.isNotBlank() }
        ?: displayName.ifBlank { contribution.driverId }
    val pointsText = contribution.points.standingsPointsText()
    val percentageText = contribution.percentage.constructorContributionPercentText()
    // The percentage is on a 0–100 scale, so it is divided down to a fraction. It is clamped so
    // the bar never overflows its track or gets a negative width: 62.5 gives 0.625, and 130 gives
    // 1.0.
    val progress = (contribution.percentage / 100.0).coerceIn(0.0, 1.0).toFloat()
    Column(
        modifier = Modifier
            .width(140.dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            DriverCircularAvatarView(
                driverId = contribution.driverId,
                driverCode = contribution.code,
                fullName = displayName.ifBlank { contribution.code ?: contribution.driverId },
                primaryHex = primaryColor,
                secondaryHex = secondaryColor,
                size = 32.dp
            )
            Spacer(Modifier.width(8.dp))
            // The text column takes what is left of the 140dp width after the 32dp avatar and the
            // 8dp gap, which is 100dp.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    shortName,
                    color = Color.White,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = GridOneFonts.montserrat,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.Bottom
                ) {
                    Text(
                        pointsText,
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = GridOneFonts.oswald,
                        maxLines = 1
                    )
                    Text(
                        "PTS",
                        color = Color.White.copy(alpha = .5f),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = GridOneFonts.montserrat,
                        maxLines = 1
                    )
                    // This pushes the percentage to the right edge of the row.
                    Spacer(Modifier.weight(1f))
                    Text(
                        percentageText,
                        color = color,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = GridOneFonts.oswald,
                        maxLines = 1
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = .1f))
        ) {
            // The filled part is drawn inside the 10%-white track. Both are clipped so their ends
            // stay rounded.
            Box(
                modifier = Modifier
                    .fillMaxWidth(progress)
                    .height(4.dp)
                    .clip(CircleShape)
                    .background(color)
            )
        }
    }
}
