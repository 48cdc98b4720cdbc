/*
 * Lists the widget themes, each with a stored key, a label string resource and a flag for whether
 * the theme needs a membership. fromWireKey matches keys case-insensitively: "FLAME" gives FLAME,
 * while null or "neon" falls back to CLASSIC.
 */
package com.daltavan.f1.feature.widgets

import androidx.annotation.StringRes
import com.daltavan.f1.R

enum class TeamWidgetTheme(
    val wireKey: String,
    @StringRes val titleResId: Int,
    val requiresMembership: Boolean,
) {
    CLASSIC("classic", R.string.widget_theme_classic, false),
    GRAFFITI("graffiti", R.string.widget_theme_graffiti_go, true),
    GRADIENT("gradient", R.string.widget_theme_gradient_go, true),
    FLAME("flame", R.string.widget_theme_flame_go, true),
    ;

    companion object {
        fun fromWireKey(key: String?): TeamWidgetTheme =
            entries.find { it.wireKey.equals(key, ignoreCase = true) } ?: CLASSIC
    }
}
