/*
 * Supplies the two building blocks of the grouped settings lists. One is a 56 dp tappable row with
 * icon, title, an optional trailing value and a chevron. The other is the thin divider drawn
 * between such rows. Callers stack both inside a rounded Column, with a divider between each pair
 * of rows.
 */
package com.daltavan.f1.feature.more

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import com.daltavan.f1.ui.theme.GridOneTypography

/**
 * One settings row: icon, title, an optional value on the right, then the chevron.
 */
@Composable
internal fun SettingsRowChevron(
    title: String,
    iconRes: Int,
    onClick: () -> Unit,
    value: String? = null,
) {
    // clickable comes before the horizontal padding, so the full row width, including the 20 dp
    // insets, reacts to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the title all the width left after the fixed-size icons, spacers and
        // value, which pushes the value and chevron to the end edge.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = GridOneTypography.montserratOrMiSans(title),
        )
        // With a null value, neither the value text nor its 8 dp spacer is added, so the chevron
        // follows directly after the title's space.
        if (value != null) {
            Text(
                text = value,
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 13.sp,
                fontFamily = GridOneTypography.montserratOrMiSans(value),
            )
            Spacer(Modifier.width(8.dp))
        }
        Image(
            painter = painterResource(R.drawable.pc_chevron_right),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
    }
}

/** Hairline between two settings rows, indented past the icon. */
@Composable
internal fun RowDivider() {
    // The 56 dp start padding equals the row's 20 dp inset plus the 24 dp icon and the 12 dp
    // spacer, so the line begins at the title's left edge. Padding precedes height and background,
    // so only the indented part is filled.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 56.dp)
            .height(0.5.dp)
            .background(Color.White.copy(alpha = 0.08f)),
    )
}
