/*
 * Packages a circuit's hero colours as Compose Colors. resolve picks the palette through
 * CircuitHeroPalette.resolve, and the defaults use the Japan palette.
 */
package com.daltavan.f1.design

import androidx.compose.ui.graphics.Color

data class CircuitHeroTheme(
    val mid: Color = Color(CircuitHeroPalette.Japan.midArgb),
    val deep: Color = Color(CircuitHeroPalette.Japan.deepArgb),
    /** mid 的 24% 透明度变体。 */
    val glow: Color = mid.copy(alpha = 0.24f),
) {
    companion object {
        fun resolve(
            circuitId: String?,
            circuitName: String?,
            raceName: String? = null,
            countryName: String? = null,
        ): CircuitHeroTheme {
            val palette = CircuitHeroPalette.resolve(circuitId, circuitName, raceName, countryName)
            // glow is not passed here, so it is recomputed from the resolved mid.
            return CircuitHeroTheme(
                mid = Color(palette.midArgb),
                deep = Color(palette.deepArgb),
            )
        }
    }
}
