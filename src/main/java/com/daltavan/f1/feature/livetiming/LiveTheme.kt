/*
 * Groups an accent and a status color, visible only within this file.
 */
package com.daltavan.f1.feature.livetiming

import androidx.compose.ui.graphics.Color

private data class LiveTheme(
    val accent: Color,
    val statusColor: Color,
)
