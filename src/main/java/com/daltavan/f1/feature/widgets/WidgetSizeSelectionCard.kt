/*
 * Draws a segmented control: a dark rounded track with one equal-width tab per supported size. The
 * tab equal to selectedSize gets a white pill with black text, and tapping any tab reports its
 * size through onSizeSelected. The card holds no state, so the caller must pass the new size back
 * as selectedSize before the highlight moves.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R

/** The sizes a widget comes in, one tab each; a tap picks that size for the mock-up above. */
@Composable
internal fun WidgetSizeSelectionCard(
    supportedSizes: List<WidgetPreviewSize>,
    selectedSize: WidgetPreviewSize,
    onSizeSelected: (WidgetPreviewSize) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The inner 4 dp padding insets the tabs from the track edge, so the white selected pill sits
    // inside the dark track and does not touch it.
    Row(
        modifier
            .fillMaxWidth()
            .padding(top = 16.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xFF1C1C1E))
            .padding(4.dp),
    ) {
        // Tabs follow the order of supportedSizes. An empty list draws an empty track, and a
        // selectedSize missing from the list leaves every tab unhighlighted.
        supportedSizes.forEach { size ->
            val selected = size == selectedSize
            // weight(1f) splits the row evenly, so two sizes get half the width each and three get
            // a third. Clip comes before the background and clickable, so both the pill and the
            // ripple stay rounded.
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (selected) Color.White else Color.Transparent)
                    .clickable { onSizeSelected(size) }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(
                        when (size) {
                            // The when covers every WidgetPreviewSize value, so adding a size to
                            // the enum will not compile until it gets a tab string here.
                            WidgetPreviewSize.Small -> R.string.widgets_tab_small
                            WidgetPreviewSize.Medium -> R.string.widgets_tab_medium
                            WidgetPreviewSize.Large -> R.string.widgets_tab_large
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
