/*
 * Draws a 20 dp white right-pointing chevron with no content description, leaving the card around
 * it to carry the meaning; the auto-mirrored icon flips in right-to-left layouts.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The chevron in the corner of a favourite card that opens its picker. */
@Composable
fun FavoritePickerChevron(modifier: Modifier = Modifier) {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = null,
        tint = Color.White,
        modifier = modifier.size(20.dp),
    )
}
