package com.daltavan.f1.design

import java.util.Locale

object F1EntityCatalog {
    enum class CircuitHeroThemeType { Green, Australia, Blue, Belgium, Netherlands, Qatar, Japan }
    data class CircuitTheme(val mid: Long, val deep: Long)

    fun teamChassisCode(teamId: String? = null, teamName: String? = null): String {
        /**
         * A non-null teamId wins even when empty, so teamName is read only when teamId is null.
         * With both null the key is empty and the result is "F1".
         */
        val key = (teamId ?: teamName.orEmpty()).lowercase(Locale.US).trim()
        /**
         * The first matching branch wins, so a key naming two teams, such as "audi_sauber", yields
         * "R26".
         */
        return when {
            key.contains("mclaren") -> "MCL40"
            key.contains("ferrari") -> "SF-26"
            key.contains("red_bull") || key.contains("redbull") -> "RB22"
            key.contains("mercedes") -> "F1 W17"
            key.contains("aston_martin") || key.contains("astonmartin") -> "AMR26"
            key.contains("alpine") -> "A526"
            key.contains("williams") -> "FW48"
            key.contains("haas") -> "VF-26"
            // "rb" must match the whole key, because as a substring it would hit any key merely
            // containing those letters.
            key.contains("racing_bulls") || key.contains("racingbulls") || key.contains("vcarb") || key == "rb" -> "VCARB 03"
            key.contains("audi") -> "R26"
            key.contains("sauber") -> "C46"
            key.contains("cadillac") -> "CA01"
            else -> "F1"
        }
    }

    data class DriverTeamInfo(val teamName: String, val teamColour: String)
    data class DriverSocialProfile(val handle: String, val url: String)

    data class DriverInfo(
        val tla: String,
        val fullName: String,
        val chineseName: String,
        val racingNumber: String,
        val assetToken: String,
        val teamInfo: DriverTeamInfo,
        val aliases: List<String> = emptyList(),
    )

    private data class LocalizedName(val en: String, val zh: String, val ja: String) {
        // Picks the name by the locale key's language prefix, falling back to English.
        fun value(localeKey: String): String = when {
            localeKey.startsWith("zh") -> zh
            localeKey.startsWith("ja") -> ja
            else -> en
        }
    }

    data class TeamInfo(
        val assetToken: String,
        val displayName: String,
        val hex: String,
        val surfaceHex: String,
        val aliases: List<String>,
    )

}
