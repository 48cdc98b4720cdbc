/*
 * Holds three Compose colors; being private, only code in this file can use it.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.ui.graphics.Color

private data class RaceCountdownMediumTheme(
    val mid: Color,
    val deep: Color,
    val glow: Color
)
