/*
 * Wraps app content in MaterialTheme using one dark color scheme built from GridOneColors and the
 * type scale from GridOneTypography. No light scheme exists, so content always renders dark. The
 * Material background is plain black.
 */
package com.daltavan.f1.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// APP 只使用深色配色方案
private val GridOneDarkColorScheme: ColorScheme = darkColorScheme(
    primary = GridOneColors.primary,
    onPrimary = Color.White,
    background = Color.Black,
    onBackground = Color.White,
    surface = GridOneColors.surface,
    onSurface = Color.White,
    surfaceVariant = GridOneColors.surfaceElevated,
    onSurfaceVariant = GridOneColors.textSecondary,
    error = Color(0xFFFF0000),
)

// 应用主题
@Composable
fun GridOneTheme(
    content: @Composable () -> Unit,
) {
    // Only colorScheme and typography are passed, so shapes keep the MaterialTheme defaults.
    MaterialTheme(
        colorScheme = GridOneDarkColorScheme,
        typography = GridOneTypography.materialTypography,
        content = content,
    )
}
