/*
 * Shows a nullable weather code as a single emoji glyph, centered in a Box at the given font size.
 * The code-to-emoji mapping comes from ClassicScheduleRenderer.
 */
package com.daltavan.f1.design

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.daltavan.f1.feature.widgets.ClassicScheduleRenderer

@Composable
fun WeatherConditionIcon(
    weatherCode: Int?,
    modifier: Modifier = Modifier,
    color: Color = Color.White,
    fontSize: TextUnit = 12.sp
) {
    // Whenever the mapping returns an empty string, the cloud emoji is used instead, so the icon
    // never renders blank.
    val emoji = ClassicScheduleRenderer.weatherEmojiFor(weatherCode).ifEmpty { "☁️" }
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = emoji,
            fontSize = fontSize,
            textAlign = TextAlign.Center
        )
    }
}
