/*
 * Lists the driver widget themes, each with a lookup key, a title string resource and whether it
 * needs membership; only CLASSIC is free.
 */
package com.daltavan.f1.feature.widgets

import com.daltavan.f1.R

enum class DriverWidgetTheme(
    val wireKey: String,
    val titleResId: Int,
    val requiresMembership: Boolean
) {
    CLASSIC("classic", R.string.widget_theme_classic, false),
    HELMET("helmet", R.string.widget_theme_helmet_go, true),
    GRAFFITI("graffiti", R.string.widget_theme_graffiti_go, true),
    SIGNATURE("signature", R.string.widget_theme_signature_go, true),
    FLAME("flame", R.string.widget_theme_flame_go, true);

    companion object {
        /**
         * Matches case-insensitively, so "FLAME" gives FLAME; a null or unknown key falls back to
         * CLASSIC.
         */
        fun fromWireKey(key: String?): DriverWidgetTheme =
            entries.firstOrNull { theme ->
                theme.wireKey.equals(key, ignoreCase = true)
            } ?: CLASSIC
    }
}
