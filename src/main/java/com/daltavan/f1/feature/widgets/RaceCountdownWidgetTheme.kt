/*
 * Lists the countdown widget themes, each pairing a stored key with a title string and a
 * membership flag.
 */
package com.daltavan.f1.feature.widgets

import androidx.annotation.StringRes
import com.daltavan.f1.R

enum class RaceCountdownWidgetTheme(
    val wireKey: String,
    @StringRes val titleResId: Int,
    val requiresMembership: Boolean
) {
    CLASSIC(
        wireKey = "classic",
        titleResId = R.string.widget_theme_classic,
        requiresMembership = false
    ),
    GRADIENT(
        wireKey = "gradient",
        titleResId = R.string.widget_theme_gradient_go,
        requiresMembership = true
    );

    companion object {
        fun fromWireKey(key: String?): RaceCountdownWidgetTheme {
            // Matching ignores case, so "Gradient" yields GRADIENT, and a null or unmatched key
            // falls back to CLASSIC.
            return entries.firstOrNull { it.wireKey.equals(key, ignoreCase = true) } ?: CLASSIC
        }
    }
}
