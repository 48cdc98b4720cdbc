/*
 * Lists the team-battle widget themes, each with a stored key, a title string resource and a
 * membership flag.
 */
package com.daltavan.f1.feature.widgets

import com.daltavan.f1.R

enum class TeamBattleWidgetTheme(
    val wireKey: String,
    @androidx.annotation.StringRes
    val titleResId: Int,
    val requiresMembership: Boolean,
) {
    CLASSIC(
        wireKey = "classic",
        titleResId = R.string.widget_theme_classic_go,
        requiresMembership = true,
    ),
    HELMET(
        wireKey = "helmet",
        titleResId = R.string.widget_theme_helmet_go,
        requiresMembership = true,
    );

    companion object {
        /**
         * Keys match case-insensitively, so "HELMET" gives HELMET; null or unknown keys give
         * CLASSIC.
         */
        fun fromWireKey(key: String?): TeamBattleWidgetTheme =
            entries.firstOrNull { it.wireKey.equals(key, ignoreCase = true) } ?: CLASSIC

        /**
         * Returns the configured theme unchanged; isMember has no effect.
         */
        fun resolveEffective(
            configured: TeamBattleWidgetTheme,
            @Suppress("UNUSED_PARAMETER") isMember: Boolean,
        ): TeamBattleWidgetTheme = configured
    }
}
