package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import com.daltavan.f1.ui.theme.GridOneTypography

/** Banner that opens the how-to-add-widget tutorial (same look as the one in widget settings). */
@Composable
fun HowToAddWidgetBanner(
    onClick: () -> Unit,
) {
    val title = stringResource(R.string.widget_settings_how_to_add)
    val description = stringResource(R.string.widget_settings_how_to_add_desc)
    // Dark text is used because the banner background is a light green.
    val textColor = Color(0xFF111111)
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(32.dp))
            .background(Color(0xFF26FFA4))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 16.dp, vertical = 24.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = title,
                    color = textColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = GridOneTypography.montserratOrMiSans(title),
                )
                Text(
                    text = description,
                    color = textColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = GridOneTypography.montserratOrMiSans(description),
                )
            }
            Image(
                painter = painterResource(R.drawable.pc_icon_how_to_add_arrow),
                contentDescription = null,
                modifier = Modifier.size(21.dp),
                contentScale = ContentScale.Fit,
            )
        }
    }
}
