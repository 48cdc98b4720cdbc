/*
 * Stores the same three color roles as Int values rather than Compose Color objects.
 */
package com.daltavan.f1.feature.widgets

internal data class RaceCountdownMediumThemeColors(
    val deep: Int,
    val mid: Int,
    val glow: Int
)
