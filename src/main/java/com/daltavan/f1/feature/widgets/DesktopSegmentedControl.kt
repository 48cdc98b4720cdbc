/*
 * Draws one tab per DesktopWidgetSubsegment entry, in declaration order, inside a single
 * pill-shaped row. The selected tab is filled white with black text; the others are transparent
 * with white text. This control holds no selection of its own. A tap only reports the tapped
 * subsegment through onSubsegmentChange, and the highlight moves only when the caller passes that
 * value back as selectedSubsegment.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R

/** GO+, free and custom widgets as one pill row; the picked one is highlighted. */
@Composable
internal fun DesktopSegmentedControl(
    selectedSubsegment: DesktopWidgetSubsegment,
    onSubsegmentChange: (DesktopWidgetSubsegment) -> Unit,
) {
    // The 3 dp inner padding leaves a ring of the row's fill around the tabs, which is why the
    // tabs use 17 dp corners inside the row's 20 dp corners.
    Row(
        Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xFF1C1C1E))
            .padding(3.dp),
    ) {
        DesktopWidgetSubsegment.entries.forEach { subsegment ->
            val selected = subsegment == selectedSubsegment
            // Clip comes before background and clickable so both the fill and the ripple follow
            // the 17 dp corners. Padding comes last, so the whole padded area is part of the tap
            // target.
            Box(
                Modifier
                    .clip(RoundedCornerShape(17.dp))
                    .background(if (selected) Color.White else Color.Transparent)
                    .clickable { onSubsegmentChange(subsegment) }
                    .padding(horizontal = 14.dp, vertical = 7.dp),
            ) {
                Text(
                    text = stringResource(
                        when (subsegment) {
                            // The when covers every entry, so adding a DesktopWidgetSubsegment
                            // fails to compile until the new entry gets a label here.
                            DesktopWidgetSubsegment.GO_PLUS -> R.string.widgets_goplus_title
                            DesktopWidgetSubsegment.FREE -> R.string.widgets_free
                            DesktopWidgetSubsegment.CUSTOM -> R.string.widgets_custom
                        },
                    ),
                    color = if (selected) Color.Black else Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
