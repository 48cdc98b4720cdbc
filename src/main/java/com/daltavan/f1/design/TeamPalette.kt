/*
 * Converts a hex string into an opaque Compose Color, returning fallbackColor when the digits
 * don't parse.
 */
package com.daltavan.f1.design

import androidx.compose.ui.graphics.Color

object TeamPalette {
    fun colorFromHex(hex: String?, fallbackColor: Color = Color.White): Color {
        val normalizedHex = hex.orEmpty().trim().removePrefix("#")
        val parsedColor = normalizedHex.toLongOrNull(16) ?: return fallbackColor
        
        // Only the low 24 bits count, so "FF112233" gives red 0x11, green 0x22 and blue 0x33.
        val red = (parsedColor shr 16 and 0xFF) / 255f
        val green = (parsedColor shr 8 and 0xFF) / 255f
        val blue = (parsedColor and 0xFF) / 255f
        
        return Color(red = red, green = green, blue = blue, alpha = 1f)
    }
}
