package com.daltavan.f1.design

object F1EntityCatalog {
    private val drivers: List<DriverInfo>

    private val trackAliases: Map<String, String>

    fun driverAssetToken(tla: String?, fullName: String?, racingNumber: String?): String? =
        driverInfo(tla, fullName, racingNumber)?.assetToken

    fun driverTeamInfo(tla: String?, fullName: String?, racingNumber: String?): DriverTeamInfo? =
        driverInfo(tla, fullName, racingNumber)?.teamInfo

    fun driverResourceNameCandidates(
        driverId: String?,
        driverName: String?,
        driverCode: String?,
        prefix: String = "driver_",
        suffix: String = ""
    ): List<String> =
        driverTokenCandidates(driverId, driverName, driverCode)
            .map { "$prefix$it$suffix" }
            .distinct()

    fun teamHexFor(teamName: String?): String? =
        teamInfo(teamName)?.hex

    /**
     * The id is looked up first, and the name only when the id finds no team.
     */
    fun teamHexFor(teamId: String?, teamName: String?): String? =
        (teamInfo(teamId) ?: teamInfo(teamName))?.hex

    fun teamSurfaceHexFor(teamName: String?): String? =
        teamInfo(teamName)?.surfaceHex

    fun teamSurfaceHexFor(teamId: String?, teamName: String?): String? =
        (teamInfo(teamId) ?: teamInfo(teamName))?.surfaceHex

    /**
     * A catalog entry found by id wins over one found by name. Otherwise the first non-blank
     * normalized id, then name, is used.
     */
    fun teamAssetToken(teamId: String?, teamName: String?): String? =
        (teamInfo(teamId) ?: teamInfo(teamName))?.assetToken
            ?: listOfNotNull(teamId, teamName).map(::normalize).firstOrNull { it.isNotBlank() }

    /**
     * Each prefix is a format string that receives the token, e.g. "team_%s". Tokens are
     * deduplicated before formatting and the results again after, since different prefixes or
     * tokens can format to the same name.
     */
    fun teamResourceNameCandidates(
        teamId: String?,
        teamName: String?,
        prefixes: List<String>
    ): List<String> =
        listOfNotNull(
            teamAssetToken(teamId, teamName),
            teamId?.let(::normalize),
            teamName?.let(::normalize),
            teamId?.let(::normalizeCompact),
            teamName?.let(::normalizeCompact)
        )
            .filter { it.isNotBlank() }
            .distinct()
            .flatMap { token -> prefixes.map { prefix -> prefix.format(token) } }
            .distinct()

    fun teamDrivers(teamId: String?, teamName: String? = null): List<DriverInfo> {
        // Unknown teams still get a key from the first non-blank normalized id or name, so
        // matching can work for teams without a catalog entry.
        val key = teamAssetToken(teamId, teamName)
            ?: listOfNotNull(teamId, teamName).map(::normalize).firstOrNull { it.isNotBlank() }
        if (key != null) {
            val matched = drivers.filter { driver ->
                (teamAssetToken(driver.teamInfo.teamName, null) ?: normalize(driver.teamInfo.teamName))
                    .equals(key, ignoreCase = true)
            }
            // At most two drivers are returned, even if more share the team key.
            if (matched.isNotEmpty()) return matched.take(2)
        }
        // When no team matches, or neither argument yields a key, this falls back to the drivers
        // whose team token is "mclaren", so callers get a list rather than nothing.
        return drivers
            .filter { teamAssetToken(it.teamInfo.teamName, null).equals("mclaren", ignoreCase = true) }
            .take(2)
    }

    /**
     * Candidates come in input order. For each value, alias lookups come before the generated
     * "track_" names, so known aliases are tried first.
     */
    fun trackResourceNameCandidates(
        circuitId: String?,
        circuitName: String?,
        raceName: String? = null,
        countryName: String? = null
    ): List<String> =
        listOfNotNull(
            circuitId,
            circuitName,
            raceName,
            countryName,
            circuitId?.replace("-", "_"),
            circuitName?.replace("Circuit", "", ignoreCase = true)
        ).flatMap { value ->
            val key = normalize(value)
            val compact = normalizeCompact(value)
            listOfNotNull(
                localizedTrackAlias(value),
                trackAliases[key],
                trackAliases[compact],
                "track_$key".takeIf { key.isNotBlank() },
                "track_$compact".takeIf { compact.isNotBlank() }
            )
        }.distinct()

    /**
     * The three-letter code ignores case and surrounding spaces. Null or unknown codes give null.
     */
    private fun chineseDriverNameParts(tla: String?): Pair<String, String>? =
        when (tla.orEmpty().trim().uppercase()) {
            "ALB" -> "亚历山大" to "阿尔本"
            "ALO" -> "费尔南多" to "阿隆索"
            "ANT" -> "安德烈亚·基米" to "安东内利"
            "BEA" -> "奥利弗" to "贝尔曼"
            "BOR" -> "加布里埃尔" to "博尔托莱托"
            "BOT" -> "瓦尔特里" to "博塔斯"
            "COL" -> "弗兰科" to "科拉平托"
            "DOO" -> "杰克" to "杜汉"
            "GAS" -> "皮埃尔" to "加斯利"
            "HAD" -> "伊萨克" to "哈贾尔"
            "HAM" -> "刘易斯" to "汉密尔顿"
            "HIR" -> "亮" to "平川"
            "HUL" -> "尼科" to "霍肯伯格"
            "LAW" -> "利亚姆" to "劳森"
            "LEC" -> "夏尔" to "勒克莱尔"
            "LIN" -> "阿尔维德" to "林德布拉德"
            "MAG" -> "凯文" to "马格努森"
            "NOR" -> "兰多" to "诺里斯"
            "OCO" -> "埃斯特班" to "奥康"
            "PER" -> "塞尔吉奥" to "佩雷兹"
            "PIA" -> "奥斯卡" to "皮亚斯特里"
            "RIC" -> "丹尼尔" to "里卡多"
            "RUS" -> "乔治" to "拉塞尔"
            "SAI" -> "卡洛斯" to "塞恩斯"
            "SAR" -> "洛根" to "萨金特"
            "STR" -> "兰斯" to "斯特罗尔"
            "TSU" -> "裕毅" to "角田"
            "VER" -> "马克斯" to "维斯塔潘"
            "ZHO" -> "冠宇" to "周"
            else -> null
        }

    private fun japaneseDriverNameParts(tla: String?): Pair<String, String>? =
        when (tla.orEmpty().trim().uppercase()) {
            "ALB" -> "アレクサンダー" to "アルボン"
            "ALO" -> "フェルナンド" to "アロンソ"
            "ANT" -> "アンドレア・キミ" to "アントネッリ"
            "BEA" -> "オリバー" to "ベアマン"
            "BOR" -> "ガブリエル" to "ボルトレート"
            "BOT" -> "バルテリ" to "ボッタス"
            "COL" -> "フランコ" to "コラピント"
            "DOO" -> "ジャック" to "ドゥーハン"
            "GAS" -> "ピエール" to "ガスリー"
            "HAD" -> "アイザック" to "ハジャル"
            "HAM" -> "ルイス" to "ハミルトン"
            "HIR" -> "亮" to "平川"
            "HUL" -> "ニコ" to "ヒュルケンベルグ"
            "LAW" -> "リアム" to "ローソン"
            "LEC" -> "シャルル" to "ルクレール"
            "LIN" -> "アービッド" to "リンドブラッド"
            "MAG" -> "ケビン" to "マグヌッセン"
            "NOR" -> "ランド" to "ノリス"
            "OCO" -> "エステバン" to "オコン"
            "PER" -> "セルジオ" to "ペレス"
            "PIA" -> "オスカー" to "ピアストリ"
            "RIC" -> "ダニエル" to "リカルド"
            "RUS" -> "ジョージ" to "ラッセル"
            "SAI" -> "カルロス" to "サインツ"
            "SAR" -> "ローガン" to "サージェント"
            "STR" -> "ランス" to "ストロール"
            "TSU" -> "裕毅" to "角田"
            "VER" -> "マックス" to "フェルスタッペン"
            "ZHO" -> "冠宇" to "周"
            else -> null
        }

}
