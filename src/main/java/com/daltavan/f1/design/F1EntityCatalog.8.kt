package com.daltavan.f1.design

/**
 * Lookups and fallbacks in this catalog prefer the id, then the name, and unmatched input falls
 * back to the raw value rather than failing.
 */
object F1EntityCatalog {
    fun teamWidgetDisplayName(teamId: String? = null, teamName: String? = null): String {
        val info = teamInfo(teamId) ?: teamInfo(teamName)
        // "kick_sauber" deliberately shows as "AUDI", the same label as "audi".
        return when (info?.assetToken) {
            "mclaren" -> "MCLAREN"
            "mercedes" -> "MERCEDES"
            "aston_martin" -> "ASTON MARTIN"
            "red_bull" -> "RED BULL"
            "williams" -> "WILLIAMS"
            "ferrari" -> "FERRARI"
            "alpine" -> "ALPINE"
            "audi" -> "AUDI"
            "cadillac" -> "CADILLAC"
            "racing_bulls" -> "RACING BULLS"
            "kick_sauber" -> "AUDI"
            "haas" -> "HAAS"
            // No catalog entry for id or name: shows the raw name (else id) uppercased, and "TEAM"
            // only when both are null; an empty teamName gives "".
            null -> (teamName ?: teamId ?: "TEAM").trim().uppercase(java.util.Locale.US)
            else -> info.displayName.uppercase(java.util.Locale.US)
        }
    }

    // 返回本地化的车队显示名称（zh / ja / 其他）
    fun teamLocalizedDisplayName(
        teamId: String? = null,
        teamName: String? = null,
        localeKey: String = "zh"
    ): String {
        val info = teamInfo(teamId) ?: teamInfo(teamName)
        // Unmatched input uses normalizeCompact of the raw value as its token, which is why
        // branches also accept forms like "astonmartin" and "rb".
        val token = info?.assetToken ?: normalizeCompact(teamId ?: teamName ?: "")

        return when {
            // Prefix match, so "zh-CN" and "zh_TW" both land here; the check is case-sensitive.
            localeKey.startsWith("zh") -> when (token) {
                "mclaren" -> "迈凯伦"
                "mercedes" -> "梅赛德斯"
                "aston_martin", "astonmartin" -> "阿斯顿·马丁"
                "red_bull", "redbull" -> "红牛"
                "williams" -> "威廉姆斯"
                "ferrari" -> "法拉利"
                "alpine" -> "阿尔派"
                "audi" -> "奥迪"
                "cadillac" -> "凯迪拉克"
                "racing_bulls", "rb" -> "小红牛"
                "kick_sauber", "sauber" -> "索伯"
                "haas" -> "哈斯"
                else -> info?.aliases?.firstOrNull { alias -> alias.any { it.code in 0x3400..0x9FFF } }
                    ?: info?.displayName ?: teamName ?: teamId ?: ""
            }
            // Japanese has no alias search; unknown teams keep the catalog or raw name.
            localeKey.startsWith("ja") -> when (token) {
                "mclaren" -> "マクラーレン"
                "mercedes" -> "メルセデス"
                "aston_martin", "astonmartin" -> "アストンマーティン"
                "red_bull", "redbull" -> "レッドブル"
                "williams" -> "ウィリアムズ"
                "ferrari" -> "フェラーリ"
                "alpine" -> "アルピーヌ"
                "audi" -> "アウディ"
                "cadillac" -> "キャデラック"
                "racing_bulls", "rb" -> "レーシング・ブルズ"
                "kick_sauber", "sauber" -> "ザウバー"
                "haas" -> "ハース"
                else -> info?.displayName ?: teamName ?: teamId ?: ""
            }
            else -> info?.displayName ?: teamName ?: teamId ?: ""
        }
    }

    // Keyed by driver ids, three-letter codes and names in raw, lower-case and normalized forms.
    private val driverCountryCodes: Map<String, String>

    /**
     * Tries id, then TLA, then full name, each in four key forms; the first hit wins and blank
     * candidates are skipped.
     */
    fun driverCountryCode(driverId: String?, tla: String?, fullName: String?): String? {
        val candidates = listOfNotNull(driverId, tla, fullName).filter { it.isNotBlank() }
        for (candidate in candidates) {
            driverCountryCodes[candidate.trim().lowercase(java.util.Locale.ROOT)]?.let { return it }
            driverCountryCodes[candidate.trim()]?.let { return it }
            driverCountryCodes[normalize(candidate)]?.let { return it }
            driverCountryCodes[normalizeCompact(candidate)]?.let { return it }
        }
        // Null when nothing matches, including when all three inputs are null or blank.
        return null
    }

    fun countryDisplayName(
        countryCodeOrAlias: String?,
        isChinese: Boolean = true,
    ): String? {
        // Null or blank input returns null; matching is case-insensitive but spaces are not turned
        // into underscores.
        val cleaned = countryCodeOrAlias?.trim()?.lowercase(java.util.Locale.ROOT).orEmpty()
        if (cleaned.isBlank()) return null
        // Unknown values become an uppercased code, e.g. "se" -> "SE", which then falls to the
        // else below.
        val code = when (cleaned) {
            "gb", "uk", "gbr", "united_kingdom", "great_britain", "british", "英国" -> "GB"
            "us", "usa", "united_states", "american", "美国" -> "US"
            "br", "bra", "brazil", "brazilian", "巴西" -> "BR"
            "it", "ita", "italy", "italian", "意大利" -> "IT"
            "es", "esp", "spain", "spanish", "西班牙" -> "ES"
            "fr", "fra", "france", "french", "法国" -> "FR"
            "jp", "jpn", "japan", "japanese", "日本" -> "JP"
            "nz", "nzl", "new_zealand", "new_zealander", "新西兰" -> "NZ"
            "au", "aus", "australia", "australian", "澳大利亚" -> "AU"
            "nl", "nld", "ned", "netherlands", "dutch", "荷兰" -> "NL"
            "ca", "can", "canada", "canadian", "加拿大" -> "CA"
            "de", "deu", "germany", "german", "德国" -> "DE"
            "cn", "chn", "china", "chinese", "中国" -> "CN"
            "th", "tha", "thailand", "thai", "泰国" -> "TH"
            "ar", "arg", "argentina", "argentine", "阿根廷" -> "AR"
            "mx", "mex", "mexico", "mexican", "墨西哥" -> "MX"
            "fi", "fin", "finland", "finnish", "芬兰" -> "FI"
            "dk", "dnk", "denmark", "danish", "丹麦" -> "DK"
            "mc", "mon", "monaco", "monegasque", "摩纳哥" -> "MC"
            else -> cleaned.uppercase(java.util.Locale.ROOT)
        }
        // Unknown codes return the caller's input untouched, not trimmed or uppercased, e.g. " se"
        // stays " se".
        return when (code) {
            "GB" -> if (isChinese) "英国" else "United Kingdom"
            "US" -> if (isChinese) "美国" else "United States"
            "BR" -> if (isChinese) "巴西" else "Brazil"
            "IT" -> if (isChinese) "意大利" else "Italy"
            "ES" -> if (isChinese) "西班牙" else "Spain"
            "FR" -> if (isChinese) "法国" else "France"
            "JP" -> if (isChinese) "日本" else "Japan"
            "NZ" -> if (isChinese) "新西兰" else "New Zealand"
            "AU" -> if (isChinese) "澳大利亚" else "Australia"
            "NL" -> if (isChinese) "荷兰" else "Netherlands"
            "CA" -> if (isChinese) "加拿大" else "Canada"
            "DE" -> if (isChinese) "德国" else "Germany"
            "CN" -> if (isChinese) "中国" else "China"
            "TH" -> if (isChinese) "泰国" else "Thailand"
            "AR" -> if (isChinese) "阿根廷" else "Argentina"
            "MX" -> if (isChinese) "墨西哥" else "Mexico"
            "FI" -> if (isChinese) "芬兰" else "Finland"
            "DK" -> if (isChinese) "丹麦" else "Denmark"
            "MC" -> if (isChinese) "摩纳哥" else "Monaco"
            else -> countryCodeOrAlias
        }
    }

}
