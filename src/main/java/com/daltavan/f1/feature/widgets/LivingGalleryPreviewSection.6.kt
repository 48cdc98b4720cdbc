package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import java.util.Locale

// Waiting-state preview card: session header, track image, and either a
// countdown or a waiting hint at the bottom.
@Composable
private fun AndroidLivingWaitingPreviewCard(isCountdown: Boolean) {
  // Both colours are white but kept as separate names, so the countdown digits can be recoloured
  // alone.
  val textSecondary = Color.White
  val iconEmblem = Color.White
  // One flag picks both the track drawable and the GP name below, so each pair must change
  // together or the map and the title will disagree.
  val trackRes = if (isCountdown) R.drawable.track_suzuka_1x else R.drawable.track_shanghai_1x
  val gpRes =
    if (isCountdown) {
      R.string.widget_live_preview_gp_japan
    } else {
      R.string.widget_live_preview_gp_shanghai
    }

  AndroidLivingNotificationShell(
    Color(0xFF810A18),
  ) {
    // All three overlays share this Box and are placed only by alignment. On a short card they can
    // overlap, and later children draw over earlier ones.
    Box(
      modifier = Modifier
        .fillMaxSize()
        .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 10.dp),
    ) {
      // 1. Header overlay at the top
      Column(
        modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        Text(
          text = stringResource(R.string.widget_live_preview_session_race).uppercase(Locale.ROOT),
          color = textSecondary,
          fontSize = 12.sp,
          fontWeight = FontWeight.Bold,
          fontFamily = getCondensedFontFamily(),
          letterSpacing = 0.96.sp,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          style = noPadTextStyle(),
        )

        Text(
          text = stringResource(gpRes).uppercase(Locale.ROOT),
          color = textSecondary,
          fontSize = 21.sp,
          fontWeight = FontWeight.Bold,
          fontFamily = getCondensedFontFamily(),
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          style = noPadTextStyle(),
        )
      }

      // 2. Map Image Overlay in the Center
      Image(
        painter = painterResource(trackRes),
        contentDescription = null,
        modifier = Modifier
          .size(108.dp)
          .align(Alignment.Center)
          .padding(top = 4.dp),
        contentScale = ContentScale.Fit,
      )

      // 3. Waiting / Countdown Overlay
      Column(
        modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        if (isCountdown) {
          Text(
            text = stringResource(R.string.widget_live_preview_starts_in),
            color = textSecondary,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = noPadTextStyle(),
          )
          Spacer(modifier = Modifier.height(1.dp))
          // This is a fixed string, so the countdown in the preview never ticks.
          Text(
            text = "02:18:45",
            color = iconEmblem,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = getCondensedFontFamily(),
            maxLines = 1,
            style = tabularNumberStyle(),
          )
        } else {
          Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Image(
              painter = painterResource(R.drawable.live_activity_icon_waiting),
              contentDescription = null,
              modifier = Modifier.size(14.dp),
              contentScale = ContentScale.Fit,
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
              text = stringResource(R.string.widget_live_preview_waiting_hint),
              color = textSecondary,
              fontSize = 11.sp,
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
