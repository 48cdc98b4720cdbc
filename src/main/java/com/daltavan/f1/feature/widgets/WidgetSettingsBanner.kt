/*
 * Draws one tappable rounded card with a bold title and a dimmer description; the whole card calls
 * onWidgetSettingsClick.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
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

/** Banner in the widget gallery that opens the widget settings. */
@Composable
fun WidgetSettingsBanner(
    onWidgetSettingsClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Modifier order matters here. The first padding sets the outer margin, clip comes before
    // background and clickable so the fill and the ripple take the 32 dp rounded shape, and the
    // last padding lies inside the clickable area, so the whole card takes the tap.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(32.dp))
            .background(Color(0xFF1C1C1E))
            .clickable(onClick = onWidgetSettingsClick)
            .padding(horizontal = 16.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(stringResource(R.string.widget_gallery_settings_banner_title), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // The 0.6 alpha makes the description a dimmed version of the title colour, which ranks it
        // below the title.
        Text(stringResource(R.string.widget_gallery_settings_banner_desc), color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp)
    }
}
