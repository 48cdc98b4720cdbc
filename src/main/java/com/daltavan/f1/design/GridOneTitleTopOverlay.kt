/*
 * Draws a top bar whose height is the status bar inset plus a 44dp row, with a FadingTopGlass
 * backdrop behind its content. The row puts a brand image stacked over a one-line bold title at
 * the start and the caller's actions at the end. fading and hazeState go straight to the backdrop.
 */
package com.daltavan.f1.design

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import dev.chrisbanes.haze.HazeState

@Composable
fun GridOneTitleTopOverlay(
    title: String,
    fading: Boolean,
    hazeState: HazeState,
    titleColor: Color = Color.White,
    titleSize: TextUnit = 13.sp,
    actions: @Composable () -> Unit = {},
) {
    // When there is no status bar inset, this is 0dp and the bar is just 44dp tall.
    val statusHeight = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    Box(Modifier.fillMaxWidth().height(statusHeight + 44.dp)) {
        // The backdrop is drawn first, so it sits behind the Column; matchParentSize covers the
        // whole Box without changing its size.
        FadingTopGlass(fading, hazeState, Modifier.matchParentSize())
        Column(Modifier.fillMaxWidth()) {
            // This keeps the row below the status bar area.
            Spacer(Modifier.fillMaxWidth().height(statusHeight))
            Row(Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 16.dp), Arrangement.Start, Alignment.CenterVertically) {
                // The minimum width matches the 67dp image, and a longer title can widen the
                // column. The 13dp image plus the 21dp title gives 34dp, which is centred in 36dp.
                Column(Modifier.defaultMinSize(minWidth = 67.dp).wrapContentWidth().height(36.dp), Arrangement.Center, Alignment.Start) {
                    Image(painterResource(R.drawable.gridone_brand), null, Modifier.width(67.dp).height(13.dp))
                    Text(title, Modifier.wrapContentWidth().height(21.dp), color = titleColor, fontSize = titleSize, fontWeight = FontWeight.Bold, textAlign = TextAlign.Start, maxLines = 1)
                }
                // This weighted spacer takes the leftover width, which pushes the actions to the
                // end.
                Spacer(Modifier.weight(1f))
                actions()
            }
        }
    }
}
