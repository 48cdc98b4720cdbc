package com.daltavan.f1.design

object F1EntityCatalog {
    private val grandPrixNamesByAlias: Map<String, LocalizedName>
    private val circuitNamesByAlias: Map<String, LocalizedName>

    fun liveTimingCircuitToken(value: String): String {
        val normalized = value.trim()
        // Branches are tried in order and the first substring hit wins, so a name holding keys for
        // two branches maps to the earlier one.
        return when {
            "摩纳哥" in normalized || "モナコ" in normalized -> "monaco"
            "上海" in normalized || "中国" in normalized -> "shanghai"
            "铃鹿" in normalized || "日本" in normalized -> "suzuka"
            "加拿大" in normalized || "蒙特利尔" in normalized -> "montreal"
            "西班牙" in normalized || "巴塞罗那" in normalized -> "barcelona"
            "迈阿密" in normalized -> "miami"
            "蒙扎" in normalized || "意大利" in normalized -> "monza"
            "巴库" in normalized -> "baku"
            "墨西哥" in normalized -> "mexicocity"
            "巴西" in normalized || "圣保罗" in normalized -> "interlagos"
            "阿布扎比" in normalized -> "yasmarina"
            "澳大利亚" in normalized || "墨尔本" in normalized -> "albertpark"
            "英国" in normalized || "银石" in normalized -> "silverstone"
            "拉斯维加斯" in normalized -> "lasvegas"
            "斯帕" in normalized || "比利时" in normalized -> "spa"
            "荷兰" in normalized || "赞德沃特" in normalized -> "zandvoort"
            "卡塔尔" in normalized || "卢赛尔" in normalized -> "losail"
            "奥地利" in normalized || "红牛环" in normalized -> "redbullring"
            "匈牙利" in normalized -> "hungaroring"
            "新加坡" in normalized -> "singapore"
            "巴林" in normalized -> "bahrain"
            "马德里" in normalized -> "madrid"
            else -> normalize(value)
                .replace("grand_prix", "")
                .replace("__", "_")
                .trim('_')
        }
    }

    fun grandPrixDisplayName(
        gpName: String?,
        circuitId: String?,
        circuitName: String?,
        localeKey: String,
        fallback: String
    ): String {
        // Candidates are tried as gpName, circuitId, then circuitName, each raw and then as a
        // circuit token. The sequence is lazy, so lookup stops at the first alias hit.
        val translated = listOfNotNull(gpName, circuitId, circuitName)
            .asSequence()
            .flatMap { value ->
                sequenceOf(
                    normalizeCompact(value),
                    normalizeCompact(liveTimingCircuitToken(value))
                )
            }
            .mapNotNull { grandPrixNamesByAlias[it] }
            .firstOrNull()
            ?.value(localeKey)
        // The fallback is used only when no alias matches. A blank fallback becomes a generic name
        // chosen by locale prefix, and any locale other than zh or ja gets English.
        return translated ?: fallback.ifBlank {
            when {
                localeKey.startsWith("zh") -> "大奖赛"
                localeKey.startsWith("ja") -> "グランプリ"
                else -> "Grand Prix"
            }
        }
    }

    fun circuitDisplayName(
        circuitId: String?,
        circuitName: String?,
        localeKey: String,
        fallback: String
    ): String {
        val source = circuitName
        // Track resource names join the lookup after the raw ids, with "track_" stripped so they
        // can match the same aliases.
        val translated = (
            listOfNotNull(circuitId, circuitName) +
                trackResourceNameCandidates(circuitId, circuitName)
                    .map { it.removePrefix("track_") }
            )
            .asSequence()
            .flatMap { value ->
                sequenceOf(
                    normalizeCompact(value),
                    normalizeCompact(liveTimingCircuitToken(value))
                )
            }
            .mapNotNull { circuitNamesByAlias[it] }
            .firstOrNull()
            ?.value(localeKey)
        if (translated != null) return translated

        val base = fallback.trim().ifBlank { source.orEmpty().trim() }
        if (base.isBlank()) {
            return when {
                localeKey.startsWith("zh") -> "赛道"
                localeKey.startsWith("ja") -> "サーキット"
                else -> "Circuit"
            }
        }
        // A circuit word is appended only when the base lacks one. For example, "Suzuka" in
        // English becomes "Suzuka Circuit".
        return when {
            localeKey.startsWith("zh") &&
                    base.endsWithAny("赛道", "赛车场", "賽車場") -> base
            localeKey.startsWith("zh") -> "${base}赛道"
            localeKey.startsWith("ja") &&
                    base.endsWithAny("サーキット", "コース") -> base
            localeKey.startsWith("ja") -> "${base}サーキット"
            base.containsAnyIgnoreCase("circuit", "autodrome", "raceway", "ring", "course") -> base
            else -> "$base Circuit"
        }
    }

}
