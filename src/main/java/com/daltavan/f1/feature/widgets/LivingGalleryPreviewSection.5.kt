package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltavan.f1.R
import com.daltavan.f1.data.remote.LiveTimingDriver
import com.daltavan.f1.notification.LiveTimingMirrorLayoutRules

// Race preview card: lap count, status line, podium gaps and avatars, and a race bar
// with the car image placed at the current race fraction.
@Composable
fun AndroidLivingRacePreviewCard() {
    // List order is podium order; index 0 is treated as the leader by drop(1) below.
    val drivers = remember {
        listOf(
            sampleDriver(1, "4", "NOR", "Norris", "McLaren", "#FF8000", "H", gapToAhead = ""),
            sampleDriver(2, "1", "VER", "Verstappen", "Red Bull Racing", "#3671C6", "H", gapToAhead = "+1.428"),
            sampleDriver(3, "16", "LEC", "Leclerc", "Ferrari", "#E80020", "M", gapToAhead = "+4.106"),
        )
    }
    // This is 34 of 57 laps (about 0.596), and must match the "34" and "/57" shown in the header.
    val fraction = 34f / 57f
    // Same orange as the leader's team colour, so the bar and the leading car's ring agree.
    val accent = Color(0xFFFF8000)

    AndroidLivingNotificationShell(accent) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 8.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.widget_live_preview_session_race),
                    color = Color.White,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    style = noPadTextStyle(),
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    "34",
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = getCondensedFontFamily(),
                    maxLines = 1,
                    style = tabularNumberStyle(),
                )
                Text(
                    "/57",
                    color = Color(0xB3FFFFFF),
                    fontSize = 12.sp,
                    fontFamily = getCondensedFontFamily(),
                    maxLines = 1,
                    style = tabularNumberStyle(),
                )
            }
            Spacer(Modifier.height(1.dp))
            AndroidLivingStatusText(
                text = stringResource(R.string.widget_live_preview_in_progress),
                color = null,
            )
            // The top padding sits inside the 68dp height, leaving 66dp for both overlaid rows.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(68.dp)
                    .padding(top = 2.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The gap row uses weights 1, 2, 2, 1 (total 6) and the avatar row below uses
                // three equal columns with centres at 1/6, 3/6 and 5/6. Each gap column therefore
                // spans from one avatar's centre to the next, e.g. P2's gap lies between P1 and
                // P2.
                Row(
                    modifier = Modifier.fillMaxSize(),
                    verticalAlignment = Alignment.Top,
                ) {
                    Spacer(Modifier.weight(1f))
                    // The leader is dropped because it has no gap ahead; its gapToAhead is empty.
                    drivers.drop(1).forEach { d ->
                        Column(
                            modifier = Modifier
                                .weight(2f)
                                .padding(top = 2.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                d.gapToAhead,
                                color = Color.White,
                                fontSize = 10.5.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = getCondensedFontFamily(),
                                maxLines = 1,
                                style = tabularNumberStyle(),
                            )
                            Spacer(Modifier.height(10.dp))
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(1.dp)
                                    .background(Color(0x2EFFFFFF)),
                            )
                        }
                    }
                    Spacer(Modifier.weight(1f))
                }
                // Declared after the gap row so avatars and names draw over the divider lines.
                Row(
                    modifier = Modifier.fillMaxSize(),
                    verticalAlignment = Alignment.Top,
                ) {
                    drivers.forEach { d ->
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .padding(top = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            LivingDriverAvatarImage(
                                driver = d,
                                size = 34.dp,
                                ring = true,
                                ringWidth = 12.5.dp,
                            )
                            Spacer(Modifier.height(4.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    "${d.position}",
                                    color = Color.White,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = getCondensedFontFamily(),
                                    style = noPadTextStyle(),
                                )
                                Spacer(Modifier.width(2.dp))
                                // Each name column is one third of the width, so long names are
                                // cut with an ellipsis.
                                Text(
                                    d.fullName,
                                    color = Color.White,
                                    fontSize = 10.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    style = noPadTextStyle(),
                                )
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            // remember has no key, so this is computed once. That holds only while fraction stays
            // constant.
            val slotIndex = remember { LiveTimingMirrorLayoutRules.resolveCarSlotIndex(fraction) }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(28.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The 12dp bar is centred in the 28dp box, so the 28dp-tall car image overlaps it
                // above and below.
                SegmentedRaceBarCanvas(
                    fraction = fraction,
                    accent = accent,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(12.dp)
                        .align(Alignment.Center),
                )
                Row(
                    modifier = Modifier.fillMaxSize(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Compose rejects a weight of zero, so each spacer is added only when its
                    // share is positive. The two shares always sum to 19 (slotIndex and 19 -
                    // slotIndex), so the car's left edge sits at slotIndex/19 of the free width.
                    if (slotIndex > 0) Spacer(Modifier.weight(slotIndex.toFloat()))
                    Image(
                        painter = painterResource(R.drawable.team_hero_mclaren_04),
                        contentDescription = null,
                        modifier = Modifier.size(56.dp, 28.dp),
                        contentScale = ContentScale.Fit,
                    )
                    // At a slot of 19 or more this is zero or negative and the spacer is skipped,
                    // leaving the car at the right end. At slot 0 the left spacer is skipped
                    // instead.
                    val badges = 19 - slotIndex
                    if (badges > 0) Spacer(Modifier.weight(badges.toFloat()))
                }
            }
        }
    }
}
