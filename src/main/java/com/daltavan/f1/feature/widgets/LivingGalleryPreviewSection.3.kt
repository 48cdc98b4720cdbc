package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltavan.f1.R
import com.daltavan.f1.data.remote.LiveTimingDriver

// Practice preview card of the living gallery: the notification shell holds the track image,
// the session timer and the rows of the leading drivers.
@Composable
private fun AndroidLivingPracticePreviewCard() {
    // Kept across recompositions, so the sample list is built only once.
    val drivers = remember {
        listOf(
            sampleDriver(1, "4", "NOR", "Lando Norris", "McLaren", "#FF8000", "S", "1:28.540"),
            sampleDriver(2, "1", "VER", "Max Verstappen", "Red Bull Racing", "#3671C6", "S", gapToAhead = "+0.184"),
            sampleDriver(3, "16", "LEC", "Charles Leclerc", "Ferrari", "#E80020", "M", gapToAhead = "+0.291"),
            sampleDriver(4, "81", "PIA", "Oscar Piastri", "McLaren", "#FF8000", "S", gapToAhead = "+0.405")
        )
    }
    // The shell colour matches the orange of the leading driver's team.
    AndroidLivingNotificationShell(Color(0xFFFF8000)) {
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.Top
        ) {
            // With the 0.59 weight of the right column, the two columns split whatever width is
            // left after the 10 dp gap.
            Column(
                modifier = Modifier.weight(0.41f).fillMaxHeight(),
                verticalArrangement = Arrangement.Top
            ) {
                // With no content description, screen readers skip the track image.
                Image(
                    painter = painterResource(R.drawable.widget_track_suzuka),
                    contentDescription = null,
                    modifier = Modifier.size(width = 48.dp, height = 32.dp),
                    contentScale = ContentScale.Fit
                )
                // This spacer and the one above the status text take equal shares of the spare
                // height, so the session label and timer sit midway between the track image and
                // the status line.
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = "FP1",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    fontSize = 10.sp,
                    maxLines = 1,
                    style = noPadTextStyle()
                )
                // Tabular figures keep each digit the same width, so the timer does not shift
                // sideways as its digits change.
                Text(
                    text = "42:18",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    fontFamily = getCondensedFontFamily(),
                    fontSize = 25.sp,
                    maxLines = 1,
                    style = tabularNumberStyle()
                )
                Spacer(modifier = Modifier.weight(1f))
                AndroidLivingStatusText(text = stringResource(R.string.widget_live_preview_in_progress), color = null)
            }
            Spacer(modifier = Modifier.width(10.dp))
            // Only the last driver row drops its bottom padding, so no extra space skews the
            // vertical centring.
            Column(
                modifier = Modifier.weight(0.59f).fillMaxHeight(),
                verticalArrangement = Arrangement.Center
            ) {
                // The leader shows its best lap, the others their gap to the car ahead.
                drivers.forEachIndexed { index, driver ->
                    AndroidLivingDriverRow(
                        driver = driver,
                        timing = if (index == 0) driver.bestLapTime else driver.gapToAhead,
                        isLeader = index == 0,
                        startPadding = 22.dp,
                        bottomPadding = if (index < drivers.lastIndex) 4.dp else 0.dp
                    )
                }
            }
        }
    }
}
