/*
 * Draws a live-timing leaderboard card inside a BoxWithConstraints. The left column shows the
 * title, countdown and track status, with a track image (or a same-sized empty spacer) below it,
 * and a column of driver rows sits against the right edge. The class takes every input at
 * construction and the composable extension only reads them. A non-null data.sessionPart switches
 * every offset, width and row height to a compact set. The countdown text reads
 * remainingSeconds.value, so updating that state recomposes it.
 */
package com.daltavan.f1.feature.livetiming

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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

/**
 * All inputs are read-only fields; remainingSeconds is the one mutable input, and its state is
 * owned by whoever creates it.
 */
internal class LeaderboardCardContent(
    private val data: LiveTimingData,
    private val trackRes: Int?,
    private val context: Context,
    private val titleText: String,
    private val statusColor: Color,
    private val remainingSeconds: MutableState<Int>,
    private val displayDrivers: List<LiveTimingDriver>
) {

    @Composable
    fun BoxWithConstraintsScope.LeaderboardCardContent() {
        val sidePadding = 16.dp
        // Compact mode depends only on sessionPart being present, not on its value.
        val isCompactRace = data.sessionPart != null
        val rightColumnWidth = if (isCompactRace) 164.dp else 180.dp
        // Anchors the right column to the right edge, e.g. maxWidth 360dp gives 360 - 16 - 164 =
        // 180dp in compact mode and 360 - 16 - 180 = 164dp otherwise.
        val rightColumnStart = maxWidth - sidePadding - rightColumnWidth

        Column(
            modifier = Modifier
                .offset(x = sidePadding, y = if (isCompactRace) sidePadding else 18.dp)
                .width(if (isCompactRace) 132.dp else 120.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start
        ) {
            val currentData = data
            if (currentData.sessionPart != null) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        text = if (context.isChinese()) "倒计时" else "Countdown",
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                    Spacer(modifier = Modifier.width(5.dp))
                    Text(
                        text = if (!currentData.remaining.isNullOrBlank()) {
                            // The remaining string only decides whether a time is shown; the
                            // displayed value comes from remainingSeconds. When no time is
                            // available, "--:--" keeps the countdown row in place.
                            formatRemainingSeconds(remainingSeconds.value)
                        } else {
                            "--:--"
                        },
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = GridOneFonts.celebes,
                        maxLines = 1
                    )
                }
                // Compact mode merges the status and session title into one inline element, while
                // the other branch uses a separate title row and a badge that falls back to
                // statusColor.
                SessionInlineStatusTitle(
                    statusText = statusLabel(context, currentData),
                    sessionText = titleText,
                    trackStatus = currentData.trackStatus
                )
            } else {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        text = titleText,
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Black
                    )
                    // Outside compact mode, the timer and its spacer are left out entirely when
                    // remaining is null or blank.
                    if (!currentData.remaining.isNullOrBlank()) {
                        Spacer(modifier = Modifier.width(5.dp))
                        Text(
                            text = formatRemainingSeconds(remainingSeconds.value),
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Black,
                            fontFamily = GridOneFonts.celebes
                        )
                    }
                }
                TrackStatusBadge(
                    text = statusLabel(context, currentData),
                    trackStatus = currentData.trackStatus,
                    fallback = statusColor
                )
            }
        }

        // With no track resource, an empty Spacer of the same offset and size takes the image's
        // place.
        trackRes?.let { resId ->
            Image(
                painter = painterResource(resId),
                contentDescription = null,
                modifier = Modifier
                    .offset(x = sidePadding, y = if (isCompactRace) 54.dp else 44.dp)
                    .size(if (isCompactRace) 92.dp else 96.dp),
                contentScale = ContentScale.Fit
            )
        } ?: Spacer(
            modifier = Modifier
                .offset(x = sidePadding, y = if (isCompactRace) 54.dp else 44.dp)
                .size(if (isCompactRace) 92.dp else 96.dp)
        )

        Column(
            modifier = Modifier
                .offset(x = rightColumnStart, y = if (isCompactRace) sidePadding else 22.dp)
                .width(rightColumnWidth),
            verticalArrangement = Arrangement.spacedBy(if (isCompactRace) 6.dp else 3.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Rows follow displayDrivers order, and the index is zero-based. With sessionPart 3,
            // null, or fewer than five drivers, no row is highlighted.
            displayDrivers.forEachIndexed { index, driver ->
                val lapTime = driver.lapTimeValue()
                // In session parts 1 and 2 the fifth row is highlighted
                val shouldHighlightFastest = (data.sessionPart == 1 || data.sessionPart == 2) && index == 4
                LeaderboardRow(
                    driver = driver,
                    lapTime = lapTime,
                    isFastest = shouldHighlightFastest,
                    rowHeight = if (data.sessionPart != null) 24 else 21,
                    gridNumberRightPadding = 8,
                    rowTextColor = Color.White
                )
            }
        }
    }
}
