package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltavan.f1.R

/**
 * This is a static qualifying-notification preview built entirely from hard-coded sample drivers
 * and times.
 */
@Composable
private fun AndroidLivingQualifyingPreviewCard() {
    // remember builds the sample lists once per composition instead of on every recomposition.
    val qualifyingDrivers = remember {
        listOf(
            sampleDriver(1, "1", "VER", "Max Verstappen", "Red Bull Racing", "#3671C6", "S", "1:27.912"),
            sampleDriver(2, "16", "LEC", "Charles Leclerc", "Ferrari", "#E80020", "S", gapToAhead = "+0.095"),
            sampleDriver(3, "4", "NOR", "Lando Norris", "McLaren", "#FF8000", "S", gapToAhead = "+0.163"),
        )
    }
    val eliminated = remember {
        listOf(
            sampleDriver(11, "10", "GAS", "Pierre Gasly", "Alpine", "#FF87BC", ""),
            sampleDriver(12, "14", "ALO", "Fernando Alonso", "Aston Martin", "#229971", ""),
            sampleDriver(13, "18", "STR", "Lance Stroll", "Aston Martin", "#229971", ""),
        )
    }
    // The surface color is the same value as the leader's team color, "#3671C6".
    AndroidLivingNotificationShell(surface = Color(0xFF3671C6)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 10.dp),
        ) {
            // weight(1f) gives this row all the height left over after the 4dp spacer and the
            // fixed 34dp elimination strip below it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            ) {
                // The 0.41 and 0.59 weights add up to 1, so they split the width left after the
                // 12dp spacer. For example, 344dp of inner width leaves 332dp, about 136dp here
                // and 196dp for the driver column.
                Column(
                    modifier = Modifier
                        .weight(0.41f)
                        .fillMaxHeight(),
                ) {
                    Image(
                        painter = painterResource(R.drawable.widget_track_silverstone),
                        contentDescription = null,
                        modifier = Modifier.size(48.dp, 30.dp),
                        contentScale = ContentScale.Fit,
                    )
                    // Two equal-weight spacers split the free height evenly, which centers the
                    // session label and timer between the track image and the status text.
                    Spacer(modifier = Modifier.weight(1f))
                    Text(
                        text = "Q2",
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        style = noPadTextStyle(),
                    )
                    Text(
                        text = "08:15",
                        color = Color.White,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = getCondensedFontFamily(),
                        maxLines = 1,
                        style = tabularNumberStyle(),
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    AndroidLivingStatusText(
                        text = stringResource(R.string.widget_live_preview_in_progress),
                        color = null,
                    )
                }
                Spacer(modifier = Modifier.width(12.dp))
                Column(
                    modifier = Modifier
                        .weight(0.59f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.Center,
                ) {
                    // Only the leader shows a lap time; the others show their gap to the car
                    // ahead. This is why the leader's sample passes a lap time and the rest pass
                    // gapToAhead. Every row except the last gets 6dp bottom padding, so space
                    // appears only between rows.
                    qualifyingDrivers.forEachIndexed { index, driver ->
                        AndroidLivingDriverRow(
                            driver = driver,
                            timing = if (index == 0) driver.bestLapTime else driver.gapToAhead,
                            highlight = false,
                            avatarSize = 20.dp,
                            bottomPadding = if (index < qualifyingDrivers.lastIndex) 6.dp else 0.dp,
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(4.dp))
            // The strip fills the full width but arranges at End, which pins the elimination pill
            // to the right edge.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(34.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier
                        .height(34.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0x66FF0000))
                        .padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column {
                        Text(
                            text = "11-13",
                            color = Color.White,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = getCondensedFontFamily(),
                            maxLines = 1,
                            style = tabularNumberStyle(),
                        )
                        Text(
                            text = stringResource(R.string.widget_live_preview_elim_label),
                            color = Color(0x80FFFFFF),
                            fontSize = 8.sp,
                            maxLines = 1,
                            style = noPadTextStyle(),
                        )
                    }
                    // The spacer comes before each driver, so the 8dp gap also separates the label
                    // column from the first avatar. With an empty list, only the label would show.
                    eliminated.forEach { driver ->
                        Spacer(modifier = Modifier.width(8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            LivingDriverAvatarImage(
                                driver = driver,
                                avatarSize = 20.dp,
                                grayscale = false,
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            Text(
                                text = driver.tla,
                                color = Color.White,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                style = noPadTextStyle(),
                            )
                        }
                    }
                }
            }
        }
    }
}
