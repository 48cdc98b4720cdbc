package com.daltavan.f1.design

data class DriverDesign(
    val driverId: String,
    val displayName: String,
    val displayNameEn: String,
    val shortName: String,
    val teamId: String,
    val teamName: String,
    val countryCode: String,
    val imageResName: String,
    val pair: DriverPair? = null,
    val alphaId: String? = null,
    val betaId: String? = null
)

// Alias of F1EntityCatalog
val F1DriverRegistry = F1EntityCatalog

object F1EntityCatalog {
    /**
     * Both drivers of a team carry the same alphaId and betaId, each naming one of the two team
     * drivers. pair is left null in every entry here.
     */
    private val baseDriverDesigns = listOf(
        DriverDesign("antonelli", "安东内利", "Kimi Antonelli", "ANT", "mercedes", "梅赛德斯", "ITA", "driver_antonelli", alphaId = "antonelli", betaId = "russell"),
        DriverDesign("russell", "拉塞尔", "George Russell", "RUS", "mercedes", "梅赛德斯", "GBR", "driver_russell", alphaId = "antonelli", betaId = "russell"),
        DriverDesign("leclerc", "勒克莱尔", "Charles Leclerc", "LEC", "ferrari", "法拉利", "MON", "driver_leclerc", alphaId = "leclerc", betaId = "hamilton"),
        DriverDesign("hamilton", "汉密尔顿", "Lewis Hamilton", "HAM", "ferrari", "法拉利", "GBR", "driver_hamilton", alphaId = "leclerc", betaId = "hamilton"),
        DriverDesign("piastri", "皮亚斯特里", "Oscar Piastri", "PIA", "mclaren", "迈凯伦", "AUS", "driver_piastri", alphaId = "piastri", betaId = "norris"),
        DriverDesign("norris", "诺里斯", "Lando Norris", "NOR", "mclaren", "迈凯伦", "GBR", "driver_norris", alphaId = "piastri", betaId = "norris"),
        DriverDesign("verstappen", "维斯塔潘", "Max Verstappen", "VER", "redbull", "红牛", "NED", "driver_verstappen", alphaId = "verstappen", betaId = "lawson"),
        DriverDesign("lawson", "劳森", "Liam Lawson", "LAW", "redbull", "红牛", "NZL", "driver_lawson", alphaId = "verstappen", betaId = "lawson"),
        DriverDesign("gasly", "加斯利", "Pierre Gasly", "GAS", "alpine", "阿尔派", "FRA", "driver_gasly", alphaId = "gasly", betaId = "colapinto"),
        DriverDesign("colapinto", "科拉平托", "Franco Colapinto", "COL", "alpine", "阿尔派", "ARG", "driver_colapinto", alphaId = "gasly", betaId = "colapinto"),
        DriverDesign("alonso", "阿隆索", "Fernando Alonso", "ALO", "aston", "阿斯顿·马丁", "ESP", "driver_alonso", alphaId = "alonso", betaId = "stroll"),
        DriverDesign("stroll", "斯特劳尔", "Lance Stroll", "STR", "aston", "阿斯顿·马丁", "CAN", "driver_stroll", alphaId = "alonso", betaId = "stroll"),
        DriverDesign("hadjar", "哈贾尔", "Isack Hadjar", "HAD", "rb", "Racing Bulls", "FRA", "driver_hadjar", alphaId = "hadjar", betaId = "lindblad"),
        DriverDesign("lindblad", "林德布拉德", "Arvid Lindblad", "LIN", "rb", "Racing Bulls", "GBR", "driver_lindblad", alphaId = "hadjar", betaId = "lindblad"),
        DriverDesign("sainz", "桑斯", "Carlos Sainz", "SAI", "williams", "威廉姆斯", "ESP", "driver_sainz", alphaId = "sainz", betaId = "albon"),
        DriverDesign("albon", "阿尔邦", "Alex Albon", "ALB", "williams", "威廉姆斯", "THA", "driver_albon", alphaId = "sainz", betaId = "albon"),
        DriverDesign("hulkenberg", "胡尔克", "Nico Hulkenberg", "HUL", "audi", "奥迪", "GER", "driver_hulkenberg", alphaId = "hulkenberg", betaId = "bortoleto"),
        DriverDesign("bortoleto", "博托莱托", "Gabriel Bortoleto", "BOR", "audi", "奥迪", "BRA", "driver_bortoleto", alphaId = "hulkenberg", betaId = "bortoleto"),
        DriverDesign("bearman", "比尔曼", "Oliver Bearman", "BEA", "haas", "哈斯", "GBR", "driver_bearman", alphaId = "ocon", betaId = "bearman"),
        DriverDesign("ocon", "奥康", "Esteban Ocon", "OCO", "haas", "哈斯", "FRA", "driver_ocon", alphaId = "ocon", betaId = "bearman")
    )

    private val baseDriverById = baseDriverDesigns.associateBy { it.driverId }

    /**
     * Only entries with a pair set are changed: the partner's base displayName is copied into
     * partnerDisplayName. If the partner id is not in the catalog, the existing partnerDisplayName
     * is kept. Entries whose pair is null pass through unchanged.
     */
    val drivers: List<DriverDesign> = baseDriverDesigns.map { current ->
        val partner = baseDriverById[current.pair?.partnerDriverId]
        current.copy(
            pair = current.pair?.copy(
                partnerDisplayName = partner?.displayName ?: current.pair.partnerDisplayName
            )
        )
    }

    val driverById: Map<String, DriverDesign> = drivers.associateBy { it.driverId }

    val names: List<String> = drivers.map { it.displayName }
    val namesEn: List<String> = drivers.map { it.displayNameEn }

    /**
     * If two drivers share a name, associate keeps the later entry, so reverse lookups would
     * silently resolve to that driver.
     */
    val nameToId: Map<String, String> = drivers.associate { it.displayName to it.driverId }
    val enNameToId: Map<String, String> = drivers.associate { it.displayNameEn to it.driverId }

    val shortToId: Map<String, String> = drivers.associate { it.shortName to it.driverId }

    private val nameAliases: Map<String, String> = mapOf(
        "亚历山大·阿隆索" to "alonso",
        "亚历山大阿隆索" to "alonso",
        "Alexander Albon" to "albon",
        "莱班斯" to "albon",
        "路易斯·汉密尔顿" to "hamilton",
        "Lewis Hamilton" to "hamilton",
        "查尔斯·勒克莱尔" to "leclerc",
        "Charles Leclerc" to "leclerc",
        "马克斯·韦斯塔潘" to "verstappen",
        "维尔斯坦" to "verstappen",
        "马克斯·威尔斯坦" to "verstappen",
        "安德里亚·基米·安东内利" to "antonelli",
        "乔治·拉塞尔" to "russell",
        "兰多·诺里斯" to "norris",
        "奥斯卡·皮亚斯特里" to "piastri",
        "皮埃尔·加斯利" to "gasly",
        "弗兰科·科拉平托" to "colapinto"
    )

    private val teamAliases: Map<String, String> = mapOf(
        "梅赛德斯-AMG 车队F1" to "mercedes",
        "梅赛德斯-AMG F1 车队" to "mercedes",
        "阿斯顿·马丁·阿美科斯特F1" to "aston",
        "阿斯顿·马丁·亚美高F1" to "aston",
        "阿斯顿-马丁" to "aston",
        "哈斯F1" to "haas",
        "哈斯方程式车队" to "haas",
        "迈凯伦" to "mclaren",
        "法拉利" to "ferrari",
        "红牛" to "redbull",
        "威廉姆斯" to "williams",
        "阿尔派" to "alpine",
        "萨伯" to "rb",
        "奥迪" to "audi"
    )

    fun findDriverId(name: String): String? {
        val normalized = normalize(name)
        // The first pass matches the input's normalized form against the raw driverId and the
        // normalized shortName. For example, "RUS" or " rus " gives "rus", which finds "russell".
        // Ids are lowercase with no separators, so comparing them unnormalized still works.
        baseDriverById.values.firstOrNull { it.driverId == normalized || normalize(it.shortName) == normalized }?.let {
            return it.driverId
        }

        // Exact display names are checked before aliases, so a name here always takes priority
        // over an alias with the same spelling.
        val direct = nameToId[name] ?: enNameToId[name]
        if (direct != null) return direct

        nameAliases[name]?.let { return it }
        // Aliases are tried exactly first, then by normalized key. For example, "George Russell"
        // is not in nameAliases, but it is still found by the normalized-name scan below.
        nameAliases.entries.firstOrNull { normalize(it.key) == normalized }?.let { return it.value }

        baseDriverDesigns.firstOrNull {
            normalize(it.displayName) == normalized ||
                normalize(it.displayNameEn) == normalized ||
                normalize(it.shortName) == normalized
        }?.let { return it.driverId }

        return null
    }

    /**
     * This looks up baseDriverById, so it returns the design before the partner-name fill done for
     * drivers.
     */
    fun getDriver(id: String): DriverDesign? = baseDriverById[id]

    /**
     * A null input gives null. Registry team names, short names and ids are tried before
     * teamAliases, so an alias never overrides a registry match.
     */
    fun findTeamId(name: String?): String? {
        if (name == null) return null
        val normalized = normalize(name)
        val exact = F1TeamRegistry.teams.firstOrNull {
            normalize(it.teamName) == normalized ||
                normalize(it.teamShortName) == normalized ||
                normalize(it.teamId) == normalized
        }
        if (exact != null) return exact.teamId
        teamAliases[name]?.let { return it }
        teamAliases.entries.firstOrNull { normalize(it.key) == normalized }?.let { return it.value }
        return null
    }

    /**
     * Lowercases the value, then strips separators and the words "f1", "team" and "车队". Spaces are
     * removed before "f1", so a spaced "F1" is caught too. For example, "Mercedes-AMG F1 Team"
     * becomes "mercedesamg". Because "f1" is removed as a substring, any name containing those
     * letters loses them.
     */
    fun normalize(value: String): String {
        return value
            .lowercase()
            .replace("·", "")
            .replace("•", "")
            .replace("-", "")
            .replace("_", "")
            .replace(" ", "")
            .replace("f1", "")
            .replace("车队", "")
            .replace("team", "")
    }

    /**
     * Unlike normalize, this keeps word boundaries. Separators become spaces and a full-width "！"
     * becomes "!". For example, "Spa-Francorchamps" becomes "spa francorchamps".
     */
    fun normalizeCompact(value: String): String {
        return value
            .lowercase()
            .replace("-", " ")
            .replace("_", " ")
            .replace("·", " ")
            .replace("•", " ")
            .replace("！", "!")
    }

    private val greenCircuitThemeTokens = setOf(
        "suzuka",
        "yas_marina",
        "yasmarina",
        "abu_dhabi",
        "abudhabi",
        "mexico",
        "mexico_city",
        "mexicocity",
        "autodromo",
        "rodriguez"
    )

    private val blueCircuitThemeTokens: Set<String> = emptySet()

    private val flagAliases: Map<String, String> = emptyMap()

    private val flagCodeAliases: Map<String, String> = emptyMap()

    enum class CircuitHeroThemeType {
        Green,
        Australia,
        Blue,
        Belgium,
        Netherlands,
        Qatar,
        Japan
    }

    fun flagResourceNameCandidates(
        countryName: String?,
        countryCode: String?
    ): List<String> {
        // Both inputs are trimmed and lowercased. Null and blank values count as absent, and if
        // both are absent the result is empty.
        val normalizedName = countryName?.trim()?.lowercase().orEmpty()
        val normalizedCode = countryCode?.trim()?.lowercase().orEmpty()
        if (normalizedName.isBlank() && normalizedCode.isBlank()) return emptyList()

        // Candidates are listed in priority order. Nulls are dropped and duplicates keep their
        // first position. The last fallback is "flag_" plus the normalized name, for example
        // "Saudi Arabia" gives "flag_saudiarabia". A code alone never produces that fallback.
        return listOfNotNull(
            flagAliases[normalizedName],
            flagAliases[normalize(normalizedName)],
            flagCodeAliases[normalizedName],
            flagCodeAliases[normalizedCode].takeIf { normalizedCode.isNotBlank() },
            flagAliases[normalizedCode].takeIf { normalizedCode.isNotBlank() },
            normalize(normalizedName).takeIf { it.isNotBlank() }?.let { "flag_$it" }
        ).distinct()
    }

    fun circuitHeroThemeType(
        circuitId: String?,
        circuitName: String?,
        raceName: String? = null,
        countryName: String? = null
    ): CircuitHeroThemeType {
        // Each non-null input contributes two forms, one from normalize and one from
        // normalizeCompact. A token matches only when a whole form equals it, not as a substring.
        val rawValues = listOfNotNull(circuitId, circuitName, raceName, countryName)
        val normalizedValues = rawValues.flatMap { raw ->
            listOf(normalize(raw), normalizeCompact(raw))
        }
        // The keyword checks below are substring tests on the lowercased raw values, so one long
        // race name can match several themes. In that case the order of the when decides the
        // result.
        val isSilverstoneLike = rawValues.any {
            val raw = it.lowercase()
            raw.contains("ラスベガス") ||
                raw.contains("拉斯维加斯") ||
                raw.contains("拉斯維加斯") ||
                raw.contains("アメリカ") ||
                raw.contains("美国大奖赛") ||
                raw.contains("美國大獎賽") ||
                raw.contains("美洲赛道") ||
                raw.contains("美洲賽道") ||
                raw.contains("迈阿密") ||
                raw.contains("マイアミ") ||
                raw.contains("英国") ||
                raw.contains("イギリス") ||
                raw.contains("silverstone") ||
                raw.contains("银石")
        }
        val isGreenLike = rawValues.any {
            val raw = it.lowercase()
            raw.contains("メキシコ") ||
                raw.contains("墨西哥") ||
                raw.contains("罗德里格斯") ||
                raw.contains("羅德里格斯") ||
                raw.contains("赫尔马诺斯") ||
                raw.contains("エルマノス") ||
                raw.contains("ロドリゲス") ||
                raw.contains("rodriguez") ||
                raw.contains("hermanos") ||
                raw.contains("匈牙利") ||
                raw.contains("亨格罗宁") ||
                raw.contains("蒙扎") ||
                raw.contains("伊莫拉") ||
                raw.contains("巴库") ||
                raw.contains("英特拉格斯") ||
                raw.contains("巴西") ||
                raw.contains("若泽·卡洛斯·帕塞") ||
                raw.contains("卡洛斯·帕塞") ||
                raw.contains("圣保罗") ||
                raw.contains("聖保羅") ||
                raw.contains("阿布扎比") ||
                raw.contains("亚斯码头") ||
                raw.contains("亚斯湾")
        }
        val isAustraliaLike = rawValues.any {
            val raw = it.lowercase()
            raw.contains("澳大利亚") ||
                raw.contains("澳洲") ||
                raw.contains("阿尔伯特公园")
        }
        val isSpaLike = rawValues.any {
            val raw = it.lowercase()
            raw.contains("比利时") ||
                raw.contains("斯帕")
        }
        val isZandvoortLike = rawValues.any {
            val raw = it.lowercase()
            raw.contains("荷兰") ||
                raw.contains("赞德福特") ||
                raw.contains("赞德沃特")
        }
        val isLosailLike = rawValues.any {
            val raw = it.lowercase()
            raw.contains("卡塔尔") ||
                raw.contains("罗塞尔") ||
                raw.contains("卢塞尔") ||
                raw.contains("卢赛尔")
        }

        // Per theme, token matches are checked first, then keyword matches.
        return when {
            // The first matching branch wins, and themes are checked in this order: Green,
            // Australia, Blue, Belgium, Netherlands, Qatar. For example, circuitId "yas_marina"
            // normalizes to "yasmarina", a Green token. Anything that matches nothing, including
            // all-null input, falls through to Japan.
            normalizedValues.any { it in greenCircuitThemeTokens } -> CircuitHeroThemeType.Green
            isGreenLike -> CircuitHeroThemeType.Green
            normalizedValues.any { it in setOf("albert_park", "albertpark", "australia") } -> CircuitHeroThemeType.Australia
            isAustraliaLike -> CircuitHeroThemeType.Australia
            normalizedValues.any { it in blueCircuitThemeTokens } -> CircuitHeroThemeType.Blue
            // Blue is reached only through the keyword list in isSilverstoneLike.
            isSilverstoneLike -> CircuitHeroThemeType.Blue
            normalizedValues.any {
                it in setOf(
                    "spa",
                    "spa_francorchamps",
                    "spafrancorchamps",
                    "circuit_de_spa_francorchamps",
                    "circuitdespafrancorchamps",
                    "belgium"
                )
            } -> CircuitHeroThemeType.Belgium
            isSpaLike -> CircuitHeroThemeType.Belgium
            normalizedValues.any { it in setOf("zandvoort", "netherlands") } -> CircuitHeroThemeType.Netherlands
            isZandvoortLike -> CircuitHeroThemeType.Netherlands
            normalizedValues.any { it in setOf("losail", "lusail", "qatar") } -> CircuitHeroThemeType.Qatar
            isLosailLike -> CircuitHeroThemeType.Qatar
            else -> CircuitHeroThemeType.Japan
        }
    }

    fun circuitTheme(
        circuitId: String?,
        circuitName: String?,
        raceName: String? = null,
        countryName: String? = null
    ): CircuitTheme {
        // Every theme maps to a pair of fully opaque ARGB colors, each with alpha 0xFF.
        return when (circuitHeroThemeType(circuitId, circuitName, raceName, countryName)) {
            CircuitHeroThemeType.Green -> CircuitTheme(0xFF00683E, 0xFF032818)
            CircuitHeroThemeType.Australia -> CircuitTheme(0xFFD58F00, 0xFF3A2300)
            CircuitHeroThemeType.Blue -> CircuitTheme(0xFF042850, 0xFF05101D)
            CircuitHeroThemeType.Belgium -> CircuitTheme(0xFFC6B534, 0xFF3A3410)
            CircuitHeroThemeType.Netherlands -> CircuitTheme(0xFFAA5200, 0xFF351900)
            CircuitHeroThemeType.Qatar -> CircuitTheme(0xFF600E28, 0xFF210611)
            CircuitHeroThemeType.Japan -> CircuitTheme(0xFF810A18, 0xFF2A0308)
        }
    }

}
