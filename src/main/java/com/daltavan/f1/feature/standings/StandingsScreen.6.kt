package com.daltavan.f1.feature.standings

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.daltavan.f1.design.FadingTopGlass
import com.daltavan.f1.design.TopBarAvatarButton
import dev.chrisbanes.haze.HazeState

@Composable
private fun StandingsTopOverlay(
  mode: StandingsMode,
  fadingEnabled: Boolean,
  hazeState: HazeState,
  showAvatar: Boolean,
  avatarName: String,
  avatarBitmap: Bitmap?,
  onAvatarClick: () -> Unit,
  onModeSelected: (StandingsMode) -> Unit,
) {
  Box(
    modifier = Modifier.fillMaxWidth(),
    contentAlignment = Alignment.TopStart,
  ) {
    // Drawn first so it sits behind the controls. matchParentSize takes the size the Column gives
    // the Box without adding to it, so the glass covers exactly the status bar area plus the 44dp
    // row.
    FadingTopGlass(
      enabled = fadingEnabled,
      hazeState = hazeState,
      modifier = Modifier.matchParentSize(),
    )

    Column(
      modifier = Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // Reserves the status bar height so the row sits below it while the glass still extends
      // under the bar.
      Spacer(
        modifier = Modifier
          .fillMaxWidth()
          .windowInsetsTopHeight(WindowInsets.statusBars),
      )

      Row(
        modifier = Modifier
          .fillMaxWidth()
          .height(44.dp)
          .padding(start = 16.dp, end = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        StandingsModeControl(
          selectedMode = mode,
          onModeSelected = onModeSelected,
        )
        // Takes all leftover width, pushing the avatar button to the end edge.
        Spacer(Modifier.weight(1f))
        TopBarAvatarButton(
          showAvatar = showAvatar,
          avatarName = avatarName,
          avatarBitmap = avatarBitmap,
          onClick = onAvatarClick,
        )
      }
    }
  }
}
