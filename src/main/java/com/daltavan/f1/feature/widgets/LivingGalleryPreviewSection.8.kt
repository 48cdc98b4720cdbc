package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltavan.f1.R
import com.daltavan.f1.data.remote.LiveTimingDriver

// Private composables that draw a driver row (position, avatar, tla and a value)
// and a status label with an optional tinted flag.
@Composable
private fun AndroidLivingDriverRow(
    driver: LiveTimingDriver,
    value: String,
    highlighted: Boolean,
    height: Dp,
    bottomPadding: Dp,
) {
    // Modifier order matters: the bottom padding sits outside the fixed height, so the gap between
    // rows is never tinted, and the horizontal padding sits inside the highlight.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = bottomPadding)
            .height(height)
            .then(
                if (highlighted) {
                    // 0x1A alpha is 26/255, about 10% white over the row background.
                    Modifier
                        .clip(RoundedCornerShape(11.dp))
                        .background(Color(0x1AFFFFFF))
                } else {
                    Modifier
                },
            )
            .padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed widths on position and tla keep the columns aligned from row to row, whatever the
        // text length.
        Text(
            text = driver.position.toString(),
            modifier = Modifier.width(16.dp),
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = noPadTextStyle(),
        )
        LivingDriverAvatarImage(driver, 20.dp, true, 10.dp)
        Spacer(Modifier.width(5.dp))
        Text(
            text = driver.tla,
            modifier = Modifier.width(28.dp),
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = noPadTextStyle(),
        )
        // Weight 1f takes the width left after the fixed columns, and end alignment with tabular
        // digits keeps values right-aligned.
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = getCondensedFontFamily(),
            textAlign = TextAlign.End,
            maxLines = 1,
            style = tabularNumberStyle(),
        )
    }
}

/**
 * A null color draws white text with no flag.
 */
@Composable
private fun AndroidLivingStatusText(text: String, color: Color?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = text,
            color = color ?: Color.White,
            fontSize = 10.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = noPadTextStyle(),
        )
        // The flag appears only when a color is given, tinted to match the text.
        if (color != null) {
            Spacer(Modifier.width(4.dp))
            Image(
                painter = painterResource(R.drawable.ic_living_flag_fill),
                contentDescription = null,
                modifier = Modifier.size(9.dp),
                contentScale = ContentScale.Fit,
                colorFilter = ColorFilter.tint(color),
            )
        }
    }
}
