/*
 * Lists the season-progress widget themes, each with its wire key, title string and membership
 * flag; fromWireKey maps a key back to its theme.
 */
package com.daltavan.f1.feature.widgets

import androidx.annotation.StringRes
import com.daltavan.f1.R

enum class SeasonProgressWidgetTheme(
    val wireKey: String,
    @StringRes val titleResId: Int,
    val requiresMembership: Boolean,
) {
    CLASSIC(
        wireKey = "classic",
        titleResId = R.string.widget_theme_classic,
        requiresMembership = false,
    ),
    GRADIENT(
        wireKey = "gradient",
        titleResId = R.string.widget_theme_gradient_go,
        requiresMembership = true,
    ),
    ;

    companion object {
        /**
         * Matching ignores case, and null or unknown keys give CLASSIC; for example, "GRADIENT"
         * gives GRADIENT and "dark" gives CLASSIC.
         */
        fun fromWireKey(key: String?): SeasonProgressWidgetTheme =
            entries.firstOrNull { it.wireKey.equals(key, ignoreCase = true) } ?: CLASSIC
    }
}
