/*
 * Draws the practice-session card inside a BoxWithConstraintsScope by placing three independently
 * offset blocks: a countdown-and-status column at the top left, the track map (or an empty
 * placeholder) beneath it, and a leaderboard column whose position is worked out from the box's
 * maxWidth. The countdown text reads the shared remainingSeconds state, so this content recomposes
 * whenever the caller updates that value.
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

// Content of the practice card: countdown and session info on the left,
// the track map below it and the driver leaderboard aligned to the right edge.
@Composable
internal fun BoxWithConstraintsScope.PracticeCardContent(
    trackRes: Int?,
    context: Context,
    data: LiveTimingData,
    remainingSeconds: MutableState<Int?>,
    displayDrivers: List<LiveTimingDriver>,
) {
    val outerPadding = 16.dp
    val trackWidth = 180.dp
    // Puts the leaderboard's right edge outerPadding in from the card's right side; for maxWidth
    // 360dp this gives 360 − 16 − 180 = 164dp. If maxWidth is below 196dp the offset goes
    // negative.
    val driversOffsetX = maxWidth - outerPadding - trackWidth

    Column(
        modifier = Modifier.offset(outerPadding, outerPadding).width(132.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = if (isChinese(context)) "\u5012\u8ba1\u65f6" else "Countdown",
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            Spacer(Modifier.width(5.dp))
            // The seconds are only formatted while data.remaining is non-blank; otherwise a fixed
            // "--:--" placeholder is shown.
            Text(
                text = if (!data.remaining.isNullOrBlank()) {
                    // Reading remainingSeconds.value here ties the text to that state, so every
                    // change triggers recomposition.
                    formatRemainingSeconds(remainingSeconds.value)
                } else {
                    "--:--"
                },
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = GridOneFonts.celebes,
                maxLines = 1,
            )
        }
        SessionInlineStatusTitle(
            statusLabel(context, data),
            localizeSessionName(context, data.sessionName),
            data.trackStatus,
        )
    }

    // With no track resource, a Spacer of the same offset and size takes the image's place.
    if (trackRes != null) {
        // Sits 54dp down, below the countdown column, and is scaled with ContentScale.Fit to stay
        // inside the 92dp square without cropping.
        Image(
            painter = painterResource(trackRes),
            contentDescription = null,
            modifier = Modifier.offset(outerPadding, 54.dp).size(92.dp),
            contentScale = ContentScale.Fit,
        )
    } else {
        Spacer(Modifier.offset(outerPadding, 54.dp).size(92.dp))
    }

    Column(
        modifier = Modifier.offset(driversOffsetX, outerPadding).width(trackWidth),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // One row per driver, in list order; how many drivers appear is up to the caller.
        for (driver in displayDrivers) {
            LeaderboardRow(
                driver,
                lapTimeValue(driver),
                primarySize = 24,
                secondarySize = 8,
                leaderColor = PracticeLeaderPurple,
                rowPadding = 8.dp,
            )
        }
    }
}
