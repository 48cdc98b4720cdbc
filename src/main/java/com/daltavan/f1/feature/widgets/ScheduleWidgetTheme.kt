/*
 * Lists the schedule widget styles, each with a stored key, a title string resource and a
 * membership flag; only CLASSIC needs no membership.
 */
package com.daltavan.f1.feature.widgets

import androidx.annotation.StringRes
import com.daltavan.f1.R

/**
 * 赛程小组件的样式选项。
 */
enum class ScheduleWidgetTheme(val wireKey: String, @StringRes val titleResId: Int, val requiresMembership: Boolean) {
    CLASSIC("classic", R.string.widget_theme_classic, requiresMembership = false),
    GRADIENT("gradient", R.string.widget_theme_gradient_go, requiresMembership = true),
    SCENERY("scenery", R.string.widget_theme_scenery_go, requiresMembership = true),
    GRAFFITI("graffiti", R.string.widget_theme_graffiti_go, requiresMembership = true),
    ;

    companion object {
        /**
         * Keys match case-insensitively, so "Scenery" gives SCENERY; a null or unknown key falls
         * back to CLASSIC.
         */
        fun fromWireKey(key: String?): ScheduleWidgetTheme {
            return entries.firstOrNull { it.wireKey.equals(key, ignoreCase = true) } ?: CLASSIC
        }
    }
}
