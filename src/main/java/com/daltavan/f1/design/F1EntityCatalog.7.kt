package com.daltavan.f1.design

object F1EntityCatalog {

    /**
     * Resolves the session key from the name or type and returns its localized name,
     * falling back to the raw name, then the type, then [fallback].
     */
    fun sessionDisplayName(name: String?, type: String?, localeKey: String, fallback: String): String {
        val key = listOfNotNull(name, type)
            .map { it.trim().lowercase() }
            .firstNotNullOfOrNull { candidate ->
                val normalized = candidate.trim().lowercase()
                when {
                    normalized in setOf(
                        "practice 1", "practice1", "", "", "", "",
                        "\u7b2c\u4e00\u8282\u7ec3\u4e60\u8d5b", "", "", "", "", "", "", "",
                        "free practice 1", "free practice1"
                    ) ||
                        "" in normalized ||
                        "" in normalized ||
                        "" in normalized ||
                        "" in normalized ||
                        "practice 1" in normalized ||
                        "free practice 1" in normalized -> "practice1"
                    normalized in setOf(
                        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
                    ) ||
                        "" in normalized ||
                        "" in normalized ||
                        "" in normalized ||
                        "" in normalized ||
                        "practice 2" in normalized ||
                        "free practice 2" in normalized -> "practice2"
                    normalized in setOf(
                        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
                    ) ||
                        "" in normalized ||
                        "" in normalized ||
                        "" in normalized ||
                        "" in normalized ||
                        "practice 3" in normalized ||
                        "free practice 3" in normalized -> "practice3"
                    normalized in setOf("", "", "", "", "", "", "", "") ||
                        "" in normalized ||
                        "shootout" in normalized -> "sprintqualifying"
                    normalized in setOf("", "", "", "") ||
                        "" in normalized -> "qualifying"
                    normalized in setOf("", "", "") ||
                        "" in normalized -> "sprint"
                    normalized in setOf("", "", "", "", "", "") ||
                        "" in normalized ||
                        "" in normalized ||
                        "" in normalized -> "race"
                    "" in normalized || "practice" in normalized -> "practice1"
                    else -> null
                }
            }
        sessionNames[key]?.value(localeKey)?.let { return it }
        return name?.takeIf { !it.isBlank() } ?: type?.takeIf { !it.isBlank() } ?: fallback
    }

    private fun driver(
        tla: String?,
        fullName: String?,
        chineseName: String?,
        racingNumber: String?,
        assetToken: String?,
        teamToken: String?,
        vararg aliases: String?
    ) = DriverInfo(
        tla = tla,
        fullName = fullName,
        chineseName = chineseName,
        racingNumber = racingNumber,
        assetToken = assetToken,
        team = teams.first { it.assetToken == teamToken }.let {
            DriverTeamInfo(it.displayName, it.hex.removePrefix("#"))
        },
        aliases = aliases.toList()
    )

    private fun driverTokenCandidates(driverId: String?, driverName: String?, driverCode: String?): List<String> {
        val info = driverInfo(driverCode, driverName ?: driverId, driverId)
        return listOfNotNull(
            info?.assetToken,
            driverId?.let { normalize(it) },
            driverName?.let { normalize(it) },
            driverCode?.let { normalize(it) },
            driverId?.let { driversByAlias[normalize(it)] }?.assetToken,
            driverName?.let { driversByAlias[normalize(it)] }?.assetToken,
            driverCode?.trim()?.uppercase()?.let(driversByTla::get)?.assetToken
        ).filter(String::isNotBlank).distinct()
    }

    private fun teamInfo(value: String?): TeamInfo? {
        val normalized = value.orEmpty()
        if (normalized.isBlank()) return null
        return teamsByAlias[normalized.trim().lowercase()] ?: teamsByAlias[normalize(normalized)] ?: teamsByAlias[normalizeCompact(normalized)]
    }

    private fun String.endsWithAny(vararg suffixes: String): Boolean {
        for (suffix in suffixes) {
            if (endsWith(suffix)) return true
        }
        return false
    }

    private fun String.containsAnyIgnoreCase(vararg values: String): Boolean {
        for (value in values) {
            if (contains(value, ignoreCase = true)) return true
        }
        return false
    }

    /** Maps a localized track name to its track asset key. */
    private fun localizedTrackAlias(value: String): String? {
        val normalized = value.trim().lowercase()
        return when {
            "" in normalized ||
                "" in normalized ||
                "" in normalized -> "track_monaca"
            "" in normalized ||
                "" in normalized ||
                "" in normalized ||
                "las vegas" in normalized ||
                "vegas" in normalized ||
                "lasvegas" in normalized -> "track_las_vegas"
            "" in normalized ||
                "" in normalized -> "track_mexico_city"
            "" in normalized ||
                "" in normalized -> "track_montreal"
            "" in normalized ||
                "" in normalized ||
                "\u30a2\u30e1\u30ea\u30ab\u30b0\u30e9\u30f3\u30d7\u30ea" in normalized ||
                "\u30b5\u30fc\u30ad\u30c3\u30c8\u30fb\u30aa\u30d6\u30fb\u30b8\u30fb\u30a2\u30e1\u30ea\u30ab\u30ba" in normalized ||
                "" in normalized ||
                "" in normalized ||
                "circuit of the americas" in normalized ||
                "cota" in normalized ||
                "austin" in normalized -> "track_cota"
            "" in normalized ||
                "\u30f4\u30a3\u30eb\u30cc\u30fc\u30f4" in normalized ||
                "" in normalized ||
                "" in normalized -> "track_montreal"
            "" in normalized ||
                "" in normalized ||
                "" in normalized ||
                "" in normalized ||
                "" in normalized -> "track_mexico_city"
            else -> null
        }
    }

    fun sanitizedRankingDisplayText(name: String): String {
        val brandTokens = listOf(
            "Formula One Team",
            "Formula 1 Team",
            "F1 Team",
            "",
            ""
        )
        var result = name.trim()
        for (token in brandTokens) {
            result = result.replace(token, "", ignoreCase = true)
        }
        return result
            .trimStart(*charArrayOf())
            .trimEnd(*charArrayOf())
            .replace(Regex(""), " ")
    }
}
