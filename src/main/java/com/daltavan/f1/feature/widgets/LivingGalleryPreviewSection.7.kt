package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.Image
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
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltavan.f1.R

import java.util.Locale
import kotlin.Triple

// Preview card for the living result podium: session title, flag and the top three drivers.
@Composable
private fun AndroidLivingResultPreviewCard() {
    // remember keeps this sample podium across recompositions. Each Triple holds a driver, a place
    // drawable and a tint, read back in that order below.
    val podium = remember {
        listOf(
            Triple(
                sampleDriver(1, "1", "VER", "Max Verstappen", "Red Bull Racing", "#3671C6", ""),
                R.drawable.first,
                Color(0xFF3671C6),
            ),
            Triple(
                sampleDriver(2, "4", "NOR", "Lando Norris", "McLaren", "#FF8000", ""),
                R.drawable.second,
                Color(0xFFFF8000),
            ),
            Triple(
                sampleDriver(3, "16", "LEC", "Charles Leclerc", "Ferrari", "#E80020", ""),
                R.drawable.third,
                Color(0xFFE80020),
            ),
        )
    }

    // Each child of this Box sets its own position with align, so the title column, flag and
    // podium row are placed on their own rather than stacked. Resizing one does not move the
    // others.
    AndroidLivingNotificationShell(Color(0xFF810A18)) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 14.dp),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Locale.ROOT keeps the uppercasing the same on every device, so labels don't
                // change with the user's locale (for example, Turkish dotted and dotless i).
                Text(
                    text = stringResource(R.string.widget_live_preview_session_race).uppercase(Locale.ROOT),
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = condensedFontFamily,
                    letterSpacing = 0.96.sp,
                    maxLines = 1,
                    style = noPadTextStyle(),
                )
                // A long Grand Prix name is cut to one line with an ellipsis. The session label
                // above it has no overflow setting.
                Text(
                    text = stringResource(R.string.widget_live_preview_gp_japan).uppercase(Locale.ROOT),
                    color = Color.White,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = condensedFontFamily,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = noPadTextStyle(),
                )
            }
            // Size is applied before padding, so the 50dp box keeps a 50×46dp area for the image.
            // That nudges the flag 2dp below the exact centre, and Fit keeps its aspect ratio.
            Image(
                painter = painterResource(R.drawable.flag),
                contentDescription = null,
                modifier = Modifier
                    .size(50.dp)
                    .align(Alignment.Center)
                    .padding(top = 4.dp),
                contentScale = ContentScale.Fit,
            )
            // The 26dp height leaves 1dp of room above and below the 24dp avatar. Each entry gets
            // weight(1f), so the three podium places share the width equally.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(26.dp)
                    .align(Alignment.BottomCenter),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                podium.forEach { (driver, logoRes, colorDot) ->
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        // The tint replaces the drawable's own colours with the team colour
                        // carried in the same Triple.
                        Image(
                            painter = painterResource(logoRes),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp, 9.dp),
                            contentScale = ContentScale.Fit,
                            colorFilter = ColorFilter.tint(colorDot),
                        )
                        Spacer(Modifier.width(5.dp))
                        LivingDriverAvatarImage(driver, 24.dp, false)
                        Spacer(Modifier.width(5.dp))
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
