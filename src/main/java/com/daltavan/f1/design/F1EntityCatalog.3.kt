package com.daltavan.f1.design

import java.net.URI
import java.util.Locale

object F1EntityCatalog {
    private val driversByTla: Map<String, DriverInfo>
    private val driversByNumber: Map<String, DriverInfo>
    private val driversByAlias: Map<String, DriverInfo>
    private val driverInstagramProfilesByTla: Map<String, DriverSocialProfile>
    /**
     * Built on first access. The check throws on every access until GlobalI18n.knownDrivers is
     * populated, because a lazy initializer that throws is retried on the next access.
     */
    private val driverJapaneseNames: Map<String, String> by lazy {
        check(GlobalI18n.knownDrivers.isNotEmpty()) {
            "Global i18n driver catalog is not initialized."
        }
        // Each key is stored in three forms (normalized, raw lowercase, compact) so that the
        // lookups in driverJapaneseName can match any of them. A later driver with the same key
        // overwrites an earlier one.
        buildMap {
            GlobalI18n.knownDrivers.forEach { driver ->
                    listOfNotNull(driver.tla, driver.starEmoji, driver.englishName, driver.japaneseName)
                        .forEach { key ->
                            val normalized = normalize(key)
                            // Keys with no ASCII letters or digits normalize to blank and are kept
                            // only in their raw lowercase form.
                            if (normalized.isNotBlank()) {
                                put(normalized, driver.japaneseName)
                            }
                            put(key.lowercase(Locale.ROOT), driver.japaneseName)
                            val compact = normalizeCompact(key)
                            if (compact.isNotBlank()) put(compact, driver.japaneseName)
                        }
                }
            // Preserve explicit punctuation-specific forms such as “12 Antonelli”.
            put("12 antonelli", "安东内利")
        }
    }

    /**
     * ASCII only: "Rock & Roll" becomes "rock_and_roll". Other characters, including accented and
     * CJK letters, collapse into separators.
     */
    fun normalize(value: String): String = value.trim().lowercase(Locale.ROOT).replace("&", "and").replace(Regex("[^a-z0-9]+"), "_").trim('_')
    /**
     * Same as normalize but drops separators entirely: "Rock & Roll" becomes "rockandroll".
     */
    fun normalizeCompact(value: String): String = value.trim().lowercase(Locale.ROOT).replace("&", "and").replace(Regex("[^a-z0-9]+"), "")

    fun driverInfo(
        tla: String?,
        fullName: String?,
        racingNumber: String?,
    ): DriverInfo? {
        // Lookup order is TLA, then full name in three forms, then racing number. The first hit
        // wins, so a known TLA overrides a conflicting name or number.
        val normalizedTla = tla.orEmpty().trim().uppercase(Locale.ROOT)
        if (normalizedTla.isNotBlank()) driversByTla[normalizedTla]?.let { return it }
        fullName.orEmpty().takeIf { it.isNotBlank() }?.let { name ->
            val fullNameKey = name.trim().lowercase(Locale.ROOT)
            driversByAlias[fullNameKey]
                ?.let { return it }
            driversByAlias[normalize(name)]
                ?.let { return it }
            driversByAlias[normalizeCompact(name)]
                ?.let { return it }
        }
        val number = racingNumber.orEmpty().trim()
        if (number.isNotBlank()) driversByNumber[number]?.let { return it }
        return null
    }

    fun driverInstagramProfile(
        driverId: String?,
        code: String?,
        fullName: String?,
    ): DriverSocialProfile? =
        listOfNotNull(code, driverId, fullName).firstNotNullOfOrNull { key ->
            val driver = driverInfo(key, key, null)
            driver?.tla?.let(driverInstagramProfilesByTla::get)
        }

    private fun isCjk(text: String): Boolean =
        text.any {
            // One character in any of these ranges is enough to treat the whole text as CJK.
            it.code in 0x4E00..0x9FFF ||
                it.code in 0x3400..0x4DBF || // CJK Ext A
                it.code in 0x3040..0x30FF || // Hiragana + Katakana
                it.code in 0x30A0..0x30FF ||
                it.code in 0x31F0..0x31FF
        }

    fun driverJapaneseName(candidate: String?): String? {
        val raw = candidate?.trim().orEmpty()
        if (raw.isBlank()) return null
        // Key forms are tried in the same order the map was built with.
        driverJapaneseNames[raw.lowercase(Locale.ROOT)]?.let { return it }
        val normalized = normalize(raw)
        if (normalized.isNotBlank()) driverJapaneseNames[normalized]?.let { return it }
        val compact = normalizeCompact(raw)
        if (compact.isNotBlank()) driverJapaneseNames[compact]?.let { return it }
        return null
    }

    fun driverDisplayName(
        tla: String?,
        fullName: String?,
        racingNumber: String?,
        fallback: String?,
        isChinese: Boolean,
    ): String {
        val info = driverInfo(tla, fullName, racingNumber)
        return if (isChinese) {
            info?.chineseName ?: fallback.orEmpty().ifBlank { tla.orEmpty() }
        } else {
            val englishName =
                if (info != null) {
                    info.fullName
                } else if (!fullName.isNullOrBlank() && !isCjk(fullName)) {
                    fullName
                } else if (fallback != null && !isCjk(fallback)) {
                    fallback
                } else {
                    tla.orEmpty()
                }
            // Covers a resolved name that is blank, such as an empty fallback.
            englishName.ifBlank { info?.fullName ?: fallback.orEmpty().ifBlank { tla.orEmpty() } }
        }
    }

    fun driverDisplayName(
        tla: String?,
        fullName: String?,
        racingNumber: String?,
        fallback: String?,
        localeKey: String,
    ): String =
        when {
            // Prefix match, so regional tags like "zh-Hant" or "ja-JP" count.
            localeKey.startsWith("zh") -> driverDisplayName(tla, fullName, racingNumber, fallback, true)
            localeKey.startsWith("ja") -> {
                val candidates =
                    listOfNotNull(
                        tla,
                        fullName,
                        fallback,
                        racingNumber,
                    )
                // A Japanese name found for any candidate wins over the English resolution. The
                // racing number is tried last.
                val japanese = candidates.firstNotNullOfOrNull { driverJapaneseName(it) }
                japanese ?: driverDisplayName(tla, fullName, racingNumber, fallback, false)
            }
            else -> driverDisplayName(tla, fullName, racingNumber, fallback, false)
        }

    fun driverDisplayNameParts(
        tla: String?,
        fullName: String?,
        racingNumber: String?,
        fallback: String?,
        localeKey: String,
    ): Pair<String, String> {
        val info = driverInfo(tla, fullName, racingNumber)
        // Chinese locale
        if (localeKey.startsWith("zh")) {
            val code = info?.tla ?: tla
            chineseDriverNameParts(code)?.let { return it }
            val full = info?.chineseName ?: fallback.orEmpty().ifBlank { fullName.orEmpty().ifBlank { tla.orEmpty() } }
            return when {
                full.contains("·") -> {
                    val parts = full.split("·")
                    // Splits at the first "·": "A·B·C" gives ("A", "B·C").
                    parts[0].trim() to parts.drop(1).joinToString("·").trim()
                }
                full.contains(" ") -> {
                    val parts = full.split("\\s+".toRegex()).filter { it.isNotEmpty() }
                    if (parts.size >= 2) parts[0] to parts.drop(1).joinToString(" ") else full to ""
                }
                else -> full to ""
            }
        }
        // Japanese locale
        if (localeKey.startsWith("ja")) {
            val code = info?.tla ?: tla
            japaneseDriverNameParts(code)?.let { return it }
            val full =
                listOfNotNull(info?.tla, tla, fullName, fallback, racingNumber)
                    .firstNotNullOfOrNull { key -> driverJapaneseName(key) }
                    ?: fallback?.takeIf { it.isNotBlank() && (isCjk(it) || it.contains("・")) }
                    ?: fullName?.takeIf { it.isNotBlank() && (isCjk(it) || it.contains("・")) }
            // If no Japanese or CJK name is found, falls through to the whitespace split below.
            if (full != null) {
                return when {
                    full.contains("・") -> {
                        val parts = full.split("・")
                        // Splits at the last "・": "A・B・C" gives ("A・B", "C").
                        parts.dropLast(1).joinToString("・").trim() to parts.last().trim()
                    }
                    full.contains(" ") -> {
                        val parts = full.split("\\s+".toRegex()).filter { it.isNotEmpty() }
                        if (parts.size >= 2) parts[0] to parts.drop(1).joinToString(" ") else full to ""
                    }
                    else -> full to ""
                }
            }
        }
        // Other locales: split the resolved full name on whitespace
        val fullNameRaw =
            when {
                info != null -> info.fullName
                // CJK names are skipped here so that this branch never returns a CJK string unless
                // info supplies one.
                fullName.isNullOrBlank() || isCjk(fullName) -> fallback?.takeIf { !isCjk(it) } ?: tla.orEmpty()
                else -> fullName
            }.ifBlank { info?.fullName ?: fallback.orEmpty().ifBlank { tla.orEmpty() } }
        val parts = fullNameRaw.trim().split("\\s+".toRegex()).filter { it.isNotEmpty() }
        if (parts.isEmpty()) return fullNameRaw to ""
        if (parts.size == 1) return parts.first() to ""
        return parts.first() to parts.drop(1).joinToString(" ")
    }

    private fun socialProfile(handle: String): DriverSocialProfile? {
        // A handle that makes an invalid URI yields null instead of throwing.
        val url = runCatching { URI("https://www.instagram.com/$handle/").toURL().toString() }.getOrNull() ?: return null
        return DriverSocialProfile(handle, url)
    }
}
