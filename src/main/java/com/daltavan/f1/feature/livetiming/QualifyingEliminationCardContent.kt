/*
 * Draws the body of a qualifying live-timing card inside a BoxWithConstraints, placing every piece
 * at absolute offsets worked out from the box's maxWidth and LiveTimingCardHeight. The constructor
 * holds the session data, a locale context, an optional track drawing, a title, a countdown state
 * and the drivers to list, and Content reads them all in one composition pass. A countdown and
 * status title sit at the top left with the track drawing below them. The driver leaderboard fills
 * a fixed-width column on the right, and the eliminated-driver strip runs along the bottom, ending
 * at that column's right edge.
 */
package com.daltavan.f1.feature.livetiming

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.data.remote.LiveTimingData
import com.daltavan.f1.data.remote.LiveTimingDriver
import com.daltavan.f1.ui.theme.GridOneFonts

internal class QualifyingEliminationCardContent(
    private val data: LiveTimingData,
    private val context: Context,
    private val trackRes: Int?,
    private val titlePrefix: String,
    private val remainingSeconds: MutableState<Int>,
    private val displayDrivers: List<LiveTimingDriver>
) {
    /**
     * Content must be called inside a BoxWithConstraints, since maxWidth comes from that scope.
     * Each child is placed with offset, so the children sit on top of each other as layers rather
     * than flowing one after another.
     */
    @Composable
    fun BoxWithConstraintsScope.Content() {
        val canvasPadding = 16.dp
        val columnWidth = 180.dp
        val zoneHeight = 32.dp
        val gap = 10.dp
        val titleGap = 6.dp
        // The driver column hugs the right padding. With a maxWidth of 360dp it starts at 360 - 16
        // - 180 = 164dp.
        val columnStartX = maxWidth - canvasPadding - columnWidth
        val requestedEliminationZoneWidth = eliminationZonePreferredWidth(
            tlas = data.eliminatedTlas,
            isChinese = isChinese(context)
        ).coerceAtMost(maxWidth - canvasPadding * 2)
        // The elimination strip ends at the driver column's right edge but never starts before the left padding.
        val rightEdge = columnStartX + columnWidth
        // With rightEdge at 344dp, a 200dp request starts at 144dp. A 330dp request is first
        // capped at 360 - 32 = 328dp and so starts exactly at 16dp.
        val eliminationZoneStartX = (rightEdge - requestedEliminationZoneWidth).coerceAtLeast(canvasPadding)
        // The strip's top is its own height plus the gap above the card bottom, so its bottom
        // lands 10dp above LiveTimingCardHeight. That makes columnTopAlignedY equal to the card
        // height minus 10dp.
        val columnBottomAlignedY = LiveTimingCardHeight - gap - zoneHeight
        val columnTopAlignedY = columnBottomAlignedY + zoneHeight
        val titleHeight = 48.dp
        // The track image takes the height between the 48dp title band and the strip's bottom,
        // held to 58–110dp. A 160dp card gives 160 - 10 - 48 - 6 = 96dp.
        val imageHeight =
            (columnTopAlignedY - titleHeight - titleGap).coerceIn(58.dp, 110.dp)
        // The width is the room left of the strip minus the padding and the title gap, clamped to
        // 120–160dp. A strip starting at 144dp gives 144 - 16 - 6 = 122dp.
        val imageWidth = (eliminationZoneStartX - canvasPadding - titleGap).coerceIn(120.dp, 160.dp)
        val trackImageY = titleHeight

        Column(
            modifier = Modifier
                .offset(x = canvasPadding, y = canvasPadding)
                .width(imageWidth),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    text = if (isChinese(context)) "\u5012\u8ba1\u65f6" else "Countdown",
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                Spacer(modifier = Modifier.width(5.dp))
                // If the feed's remaining text is null or blank, a placeholder is shown. Otherwise
                // the locally ticking remainingSeconds is shown, and reading its value here
                // recomposes this Text on every change.
                Text(
                    text = if (data.remaining.isNullOrBlank()) {
                        "--:--"
                    } else {
                        formatRemainingSeconds(remainingSeconds.value)
                    },
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = GridOneFonts.celebes,
                    maxLines = 1
                )
            }
            SessionInlineStatusTitle(
                statusText = statusLabel(context, data),
                sessionText = titlePrefix,
                trackStatus = data.trackStatus
            )
        }

        if (trackRes != null) {
            Image(
                painter = painterResource(trackRes),
                contentDescription = null,
                modifier = Modifier
                    .offset(x = canvasPadding, y = trackImageY)
                    .size(width = imageWidth, height = imageHeight),
                contentScale = ContentScale.Fit
            )
        } else {
            // An empty spacer of the same size keeps the layout unchanged when there is no track
            // drawing.
            Spacer(
                modifier = Modifier
                    .offset(x = canvasPadding, y = trackImageY)
                    .size(width = imageWidth, height = imageHeight)
            )
        }

        Column(
            modifier = Modifier
                .offset(x = columnStartX, y = canvasPadding)
                .width(columnWidth),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Rows are drawn in the order of displayDrivers, 7dp apart, each with that driver's
            // lap time.
            displayDrivers.forEach { driver ->
                LeaderboardRow(
                    driver = driver,
                    lapTime = driver.lapTimeValue(),
                    cellHeight = 24,
                    cellSpacer = 8,
                    fillColor = Color.White
                )
            }
        }

        // The strip keeps the width requested before its start was clamped, so it does not get
        // shorter when its start is raised to the padding.
        EliminationZoneStrip(
            affectedTlas = data.eliminatedTlas,
            sessionPart = data.sessionPart,
            modifier = Modifier
                .offset(x = eliminationZoneStartX, y = columnBottomAlignedY)
                .width(requestedEliminationZoneWidth)
                .height(zoneHeight)
        )
    }
}
