/*
 * Resolves loosely written team, driver, session, Grand Prix, circuit and country input into
 * canonical records, labels in English, Chinese or Japanese, colour themes and lists of candidate
 * resource names. The private tables are filled when the object initializes, except the Japanese
 * name table, which is built on first use. Most keys are stored in up to three forms (trimmed
 * lower-case, normalize, normalizeCompact), and lookups try those same forms in the same order.
 * driverInfo and teamInfo are the hubs: most public driver and team methods resolve through them
 * first and fall back to the raw input when nothing matches. Circuit and Grand Prix labels also
 * pass through liveTimingCircuitToken and trackResourceNameCandidates before the localized tables
 * are read.
 */
package com.daltavan.f1.design

import java.net.URI
import java.util.Locale

/**
 * Lookup tables for teams, drivers, sessions, Grand Prix, circuits and flags. Kotlin builds them
 * all once, on first use of the object. Lookups and fallbacks in this catalog prefer the id, then
 * the name, and unmatched input falls back to the raw value rather than failing.
 */
object F1EntityCatalog {
    /**
     * Team records: asset token, display name, primary and surface colour strings with a leading
     * '#', then aliases in several scripts. This table must stay declared above drivers, because
     * Kotlin initializes object properties in textual order and driver() reads teams while drivers
     * is being built. Every team token named in drivers must exist here, or first() throws
     * NoSuchElementException and the whole object fails to initialize.
     */
    private val teams = listOf(
        TeamInfo("mclaren", "McLaren", "#FF7700", "#804000", listOf("mclaren", "mclaren mercedes", "迈凯伦", "迈凯轮")),
        TeamInfo("ferrari", "Ferrari", "#FE001E", "#65000E", listOf("ferrari", "scuderia ferrari", "法拉利")),
        TeamInfo("red_bull", "Red Bull Racing", "#1673CC", "#0C2A4A", listOf("red bull", "red bull racing", "oracle red bull racing", "redbull", "红牛")),
        TeamInfo("mercedes", "Mercedes", "#00F8D1", "#008069", listOf("mercedes", "mercedes amg", "mercedes amg petronas", "梅赛德斯", "梅奔")),
        TeamInfo("aston_martin", "Aston Martin", "#009C6E", "#004430", listOf("aston martin", "aston martin aramco", "aston martin aramco formula one team", "aston", "阿斯顿")),
        TeamInfo("alpine", "Alpine", "#00A4EE", "#005073", listOf("alpine", "bwt alpine", "bwt alpine formula one team", "bwt alpine f1 team", "阿尔派", "阿尔卑")),
        TeamInfo("williams", "Williams", "#006AE3", "#003C80", listOf("williams", "williams racing", "威廉姆斯")),
        TeamInfo("haas", "Haas", "#DDE1E2", "#667175", listOf("haas", "haas f1 team", "moneygram haas f1 team", "哈斯")),
        TeamInfo("racing_bulls", "Racing Bulls", "#5894FF", "#0039CA", listOf("racing bulls", "visa cash app racing bulls", "visa cash app racing bulls f1 team", "visa cash app", "vcarb", "rb", "小红牛")),
        TeamInfo("audi", "Kick Sauber", "#FF0000", "#7F0000", listOf("sauber", "kick sauber", "stake f1 team kick sauber", "audi", "索伯", "奥迪")),
        TeamInfo("cadillac", "Cadillac", "#AAAAAD", "#58585B", listOf("cadillac", "cadillac formula one team", "cadillac f1 team", "凯迪拉克")),
    )

    /**
     * Driver records in driver() argument order: TLA, English name, Chinese name, racing number,
     * asset token, team token, then extra aliases. A blank racing number only keeps the driver out
     * of driversByNumber. List order also decides which drivers teamDrivers returns, since it
     * keeps the first two matches for a team.
     */
    private val drivers = listOf(
        driver("VER", "Max Verstappen", "马克斯维斯塔潘", "1", "max_verstappen", "red_bull", "verstappen"),
        driver("NOR", "Lando Norris", "兰多诺里斯", "4", "lando_norris", "mclaren", "norris"),
        driver("PIA", "Oscar Piastri", "奥斯卡皮亚斯特里", "81", "oscar_piastri", "mclaren", "piastri"),
        driver("LEC", "Charles Leclerc", "夏尔勒克莱尔", "16", "charles_leclerc", "ferrari", "leclerc"),
        driver("HAM", "Lewis Hamilton", "刘易斯汉密尔顿", "44", "lewis_hamilton", "ferrari", "hamilton"),
        driver("RUS", "George Russell", "乔治拉塞尔", "63", "george_russell", "mercedes", "russell"),
        driver("ALO", "Fernando Alonso", "费尔南多阿隆索", "14", "fernando_alonso", "aston_martin", "alonso"),
        driver("STR", "Lance Stroll", "兰斯斯特罗尔", "18", "lance_stroll", "aston_martin", "stroll"),
        driver("SAI", "Carlos Sainz", "卡洛斯塞恩斯", "55", "carlos_sainz", "williams", "sainz"),
        driver("ALB", "Alexander Albon", "亚历山大阿尔本", "23", "alexander_albon", "williams", "alex albon", "albon"),
        driver("GAS", "Pierre Gasly", "皮埃尔加斯利", "10", "pierre_gasly", "alpine", "gasly"),
        driver("COL", "Franco Colapinto", "弗兰科科拉平托", "43", "franco_colapinto", "alpine", "colapinto"),
        driver("OCO", "Esteban Ocon", "埃斯特班奥康", "31", "esteban_ocon", "haas", "ocon"),
        driver("BEA", "Oliver Bearman", "奥利弗贝尔曼", "87", "oliver_bearman", "haas", "ollie bearman", "bearman"),
        driver("HUL", "Nico Hulkenberg", "尼科霍肯伯格", "27", "nico_hulkenberg", "audi", "hulkenberg"),
        driver("BOR", "Gabriel Bortoleto", "加布里埃尔博托莱托", "5", "gabriel_bortoleto", "audi", "bortoleto"),
        driver("LAW", "Liam Lawson", "利亚姆劳森", "30", "liam_lawson", "racing_bulls", "lawson"),
        driver("HAD", "Isack Hadjar", "伊萨克哈贾尔", "6", "isack_hadjar", "racing_bulls", "hadjar"),
        driver("ANT", "Kimi Antonelli", "基米安东内利", "12", "kimi_antonelli", "mercedes", "andrea kimi antonelli", "antonelli"),
        driver("BOT", "Valtteri Bottas", "瓦尔特里博塔斯", "77", "valtteri_bottas", "cadillac", "bottas"),
        driver("PER", "Sergio Perez", "塞尔吉奥佩雷兹", "11", "sergio_perez", "cadillac", "perez"),
        driver("TSU", "Yuki Tsunoda", "角田裕毅", "", "unknow", "red_bull", "tsunoda", "yuki_tsunoda"),
        driver("HIR", "Ryo Hirakawa", "平川亮", "", "unknow", "mclaren", "hirakawa", "ryo_hirakawa", "ryohirakawa", "平川亮", "平川 亮", "亮 平川"),
        driver("LIN", "Arvid Lindblad", "阿尔维德林德布拉德", "", "arvid_lindblad", "racing_bulls", "lindblad", "arvid_lindblad"),
    )

    // Each alias is registered raw (trimmed, lower-cased), normalized and compacted; blank forms are skipped.
    private val teamsByAlias = buildMap<String, TeamInfo> {
        // Every alias, the asset token and the display name are stored under up to three keys; an
        // alias 'a b-c' gives 'a b-c', 'a_b_c' and 'abc'. Aliases made only of CJK characters
        // normalize to nothing, so only their raw key can reach them. Later puts overwrite earlier
        // ones, so if two teams share a key form, the team declared later in teams wins.
        teams.forEach { team ->
            (team.aliases + team.assetToken + team.displayName).forEach { alias ->
                put(alias.trim().lowercase(Locale.ROOT), team)
                normalize(alias).ifBlank { null }?.let { put(it, team) }
                normalizeCompact(alias).ifBlank { null }?.let { put(it, team) }
            }
        }
    }

    /**
     * Keys are the TLAs exactly as written in drivers, all upper-case, so driverInfo upper-cases
     * its input before looking here.
     */
    private val driversByTla = drivers.associateBy { it.tla }
    /**
     * Drivers with a blank number are filtered out, so a blank or missing number can never match;
     * a duplicated number would leave only the later driver.
     */
    private val driversByNumber = drivers.filter { it.racingNumber.isNotBlank() }.associateBy { it.racingNumber }
    /**
     * Built like teamsByAlias but also stores the TLA itself, so 'ver', a full name in any case or
     * its compact spelling all resolve. The Chinese name is CJK text and is stored only raw. A key
     * shared by two drivers maps to the later one in drivers.
     */
    private val driversByAlias = buildMap<String, DriverInfo> {
        drivers.forEach { driver ->
            (listOf(driver.fullName, driver.assetToken, driver.chineseName, driver.tla) + driver.aliases).forEach { alias ->
                put(alias.trim().lowercase(Locale.ROOT), driver)
                normalize(alias).ifBlank { null }?.let { put(it, driver) }
                normalizeCompact(alias).ifBlank { null }?.let { put(it, driver) }
            }
        }
    }
    /**
     * Instagram profiles keyed by TLA; drivers missing from this map get no profile. socialProfile
     * builds each URL here during object initialization, and a handle it rejects is dropped rather
     * than stored.
     */
    private val driverInstagramProfilesByTla = buildMap<String, DriverSocialProfile> {
        mapOf(
            "RUS" to "georgerussell63",
            "LEC" to "charles_leclerc",
            "LIN" to "arvid.lindblad",
            "OCO" to "estebanocon",
            "GAS" to "pierregasly",
            "BEA" to "olliebearman",
            "HAM" to "lewishamilton",
            "SAI" to "carlossainzhq",
            "PER" to "schecoperez",
            "VER" to "maxverstappen1",
            "HUL" to "hulkhulkenberg",
            "HAD" to "isackhadjar",
            "ANT" to "kimi.antonelli",
            "PIA" to "oscarpiastri",
            "NOR" to "lando",
            "ALB" to "alex_albon",
            "LAW" to "liamlawson30",
        ).forEach { (tla, handle) ->
            socialProfile(handle)?.let { profile ->
                put(tla, profile)
            }
        }
    }

    // Japanese driver names keyed by TLA, racing number and name aliases.
    private val driverJapaneseNames: Map<String, String> by lazy {
        // Built lazily on the first driverJapaneseName call and merged from three sources into one
        // map: TLAs, then racing numbers, then name aliases. All three share one key space, so a
        // later put with an equal key replaces the earlier value. Some TLAs and names here have no
        // record in drivers, so this table can give a Japanese name for a driver that driverInfo
        // cannot resolve.
        buildMap<String, String> {
            mapOf(
                "ALB" to "アレクサンダー・アルボン",
                "ALO" to "フェルナンド・アロンソ",
                "ANT" to "アンドレア・キミ・アントネッリ",
                "LIN" to "アービッド・リンドブラッド",
                "BEA" to "オリバー・ベアマン",
                "BOR" to "ガブリエル・ボルトレート",
                "BOT" to "バルテリ・ボッタス",
                "COL" to "フランコ・コラピント",
                "DOO" to "ジャック・ドゥーハン",
                "GAS" to "ピエール・ガスリー",
                "HAD" to "アイザック・ハジャル",
                "HAM" to "ルイス・ハミルトン",
                "HUL" to "ニコ・ヒュルケンベルグ",
                "LAW" to "リアム・ローソン",
                "LEC" to "シャルル・ルクレール",
                "MAG" to "ケビン・マグヌッセン",
                "NOR" to "ランド・ノリス",
                "OCO" to "エステバン・オコン",
                "PER" to "セルジオ・ペレス",
                "PIA" to "オスカー・ピアストリ",
                "RIC" to "ダニエル・リカルド",
                "RUS" to "ジョージ・ラッセル",
                "SAI" to "カルロス・サインツ",
                "SAR" to "ローガン・サージェント",
                "STR" to "ランス・ストロール",
                "TSU" to "角田裕毅",
                "HIR" to "平川亮",
                "VER" to "マックス・フェルスタッペン",
                "ZHO" to "周冠宇",
            ).forEach { (tla, name) ->
                put(tla.lowercase(Locale.ROOT), name)
                // For a three-letter code, normalize and normalizeCompact both equal the
                // lower-cased key, so these puts rewrite the same entry; they add keys only for
                // codes with other characters.
                normalize(tla).ifBlank { null }?.let { put(it, name) }
                normalizeCompact(tla).ifBlank { null }?.let { put(it, name) }
            }
            // Numbers are stored raw: digits pass normalization unchanged, and the first lookup in
            // driverJapaneseName already tries the trimmed input.
            mapOf(
                "1" to "マックス・フェルスタッペン",
                "4" to "ランド・ノリス",
                "5" to "ガブリエル・ボルトレート",
                "6" to "アイザック・ハジャル",
                "10" to "ピエール・ガスリー",
                "11" to "セルジオ・ペレス",
                "12" to "アンドレア・キミ・アントネッリ",
                "14" to "フェルナンド・アロンソ",
                "16" to "シャルル・ルクレール",
                "18" to "ランス・ストロール",
                "22" to "角田裕毅",
                "23" to "アレクサンダー・アルボン",
                "27" to "ニコ・ヒュルケンベルグ",
                "30" to "リアム・ローソン",
                "31" to "エステバン・オコン",
                "41" to "アービッド・リンドブラッド",
                "43" to "フランコ・コラピント",
                "44" to "ルイス・ハミルトン",
                "55" to "カルロス・サインツ",
                "63" to "ジョージ・ラッセル",
                "77" to "バルテリ・ボッタス",
                "81" to "オスカー・ピアストリ",
                "87" to "オリバー・ベアマン",
            ).forEach { (number, name) ->
                put(number, name)
            }
            // Latin aliases also get underscore and compact keys, so a two-word alias 'a b'
            // matches 'a_b' and 'ab' as well. CJK aliases are reachable only by the raw key,
            // because normalization strips them to blank.
            mapOf(
                "albon" to "アレクサンダー・アルボン",
                "alexalbon" to "アレクサンダー・アルボン",
                "alexander albon" to "アレクサンダー・アルボン",
                "alonso" to "フェルナンド・アロンソ",
                "fernando alonso" to "フェルナンド・アロンソ",
                "antonelli" to "アンドレア・キミ・アントネッリ",
                "kimi antonelli" to "アンドレア・キミ・アントネッリ",
                "andrea kimi antonelli" to "アンドレア・キミ・アントネッリ",
                "arvid lindblad" to "アービッド・リンドブラッド",
                "lindblad" to "アービッド・リンドブラッド",
                "bearman" to "オリバー・ベアマン",
                "oliver bearman" to "オリバー・ベアマン",
                "ollie bearman" to "オリバー・ベアマン",
                "bortoleto" to "ガブリエル・ボルトレート",
                "gabriel bortoleto" to "ガブリエル・ボルトレート",
                "bottas" to "バルテリ・ボッタス",
                "valtteri bottas" to "バルテリ・ボッタス",
                "colapinto" to "フランコ・コラピント",
                "franco colapinto" to "フランコ・コラピント",
                "doohan" to "ジャック・ドゥーハン",
                "jack doohan" to "ジャック・ドゥーハン",
                "gasly" to "ピエール・ガスリー",
                "pierre gasly" to "ピエール・ガスリー",
                "hadjar" to "アイザック・ハジャル",
                "isack hadjar" to "アイザック・ハジャル",
                "hamilton" to "ルイス・ハミルトン",
                "lewis hamilton" to "ルイス・ハミルトン",
                "hulkenberg" to "ニコ・ヒュルケンベルグ",
                "nico hulkenberg" to "ニコ・ヒュルケンベルグ",
                "kevin magnussen" to "ケビン・マグヌッセン",
                "magnussen" to "ケビン・マグヌッセン",
                "lawson" to "リアム・ローソン",
                "liam lawson" to "リアム・ローソン",
                "leclerc" to "シャルル・ルクレール",
                "charles leclerc" to "シャルル・ルクレール",
                "max verstappen" to "マックス・フェルスタッペン",
                "verstappen" to "マックス・フェルスタッペン",
                "norris" to "ランド・ノリス",
                "lando norris" to "ランド・ノリス",
                "ocon" to "エステバン・オコン",
                "esteban ocon" to "エステバン・オコン",
                "perez" to "セルジオ・ペレス",
                "sergio perez" to "セルジオ・ペレス",
                "piastri" to "オスカー・ピアストリ",
                "oscar piastri" to "オスカー・ピアストリ",
                "ricciardo" to "ダニエル・リカルド",
                "daniel ricciardo" to "ダニエル・リカルド",
                "russell" to "ジョージ・ラッセル",
                "george russell" to "ジョージ・ラッセル",
                "sainz" to "カルロス・サインツ",
                "carlos sainz" to "カルロス・サインツ",
                "sargeant" to "ローガン・サージェント",
                "logan sargeant" to "ローガン・サージェント",
                "stroll" to "ランス・ストロール",
                "lance stroll" to "ランス・ストロール",
                "tsunoda" to "角田裕毅",
                "yuki tsunoda" to "角田裕毅",
                "hirakawa" to "平川亮",
                "ryo hirakawa" to "平川亮",
                "zhou" to "周冠宇",
                "zhou guanyu" to "周冠宇",
                "guanyu zhou" to "周冠宇",
                "维斯塔潘" to "マックス・フェルスタッペン",
                "马克斯维斯塔潘" to "マックス・フェルスタッペン",
                "诺里斯" to "ランド・ノリス",
                "兰多诺里斯" to "ランド・ノリス",
                "勒克莱尔" to "シャルル・ルクレール",
                "夏尔勒克莱尔" to "シャルル・ルクレール",
                "皮亚斯特里" to "オスカー・ピアストリ",
                "奥斯卡皮亚斯特里" to "オスカー・ピアストリ",
                "汉密尔顿" to "ルイス・ハミルトン",
                "刘易斯汉密尔顿" to "ルイス・ハミルトン",
                "拉塞尔" to "ジョージ・ラッセル",
                "乔治拉塞尔" to "ジョージ・ラッセル",
                "塞恩斯" to "カルロス・サインツ",
                "卡洛斯塞恩斯" to "カルロス・サインツ",
                "阿隆索" to "フェルナンド・アロンソ",
                "费尔南多阿隆索" to "フェルナンド・アロンソ",
                "角田" to "角田裕毅",
                "角田裕毅" to "角田裕毅",
                "裕毅角田" to "角田裕毅",
                "佩雷兹" to "セルジオ・ペレス",
                "塞尔吉奥佩雷兹" to "セルジオ・ペレス",
                "阿尔本" to "アレクサンダー・アルボン",
                "亚历山大阿尔本" to "アレクサンダー・アルボン",
                "加斯利" to "ピエール・ガスリー",
                "皮埃尔加斯利" to "ピエール・ガスリー",
                "奥康" to "エステバン・オコン",
                "埃斯特班奥康" to "エステバン・オコン",
                "霍肯伯格" to "ニコ・ヒュルケンベルグ",
                "尼科霍肯伯格" to "ニコ・ヒュルケンベルグ",
                "博塔斯" to "バルテリ・ボッタス",
                "瓦尔特里博塔斯" to "バルテリ・ボッタス",
                "科拉平托" to "フランコ・コラピント",
                "弗兰科科拉平托" to "フランコ・コラピント",
                "劳森" to "リアム・ローソン",
                "利亚姆劳森" to "リアム・ローソン",
                "贝尔曼" to "オリバー・ベアマン",
                "奥利弗贝尔曼" to "オリバー・ベアマン",
                "安东内利" to "アンドレア・キミ・アントネッリ",
                "安德烈亚基米安东内利" to "アンドレア・キミ・アントネッリ",
                "杜汉" to "ジャック・ドゥーハン",
                "杰克杜汉" to "ジャック・ドゥーハン",
                "博尔托莱托" to "ガブリエル・ボルトレート",
                "加布里埃尔博尔托莱托" to "ガブリエル・ボルトレート",
                "哈贾尔" to "アイザック・ハジャル",
                "伊萨克哈贾尔" to "アイザック・ハジャル",
                "林德布拉德" to "アービッド・リンドブラッド",
                "阿尔维德林德布拉德" to "アービッド・リンドブラッド",
            ).forEach { (alias, name) ->
                put(alias.trim().lowercase(Locale.ROOT), name)
                normalize(alias).ifBlank { null }?.let { put(it, name) }
                normalizeCompact(alias).ifBlank { null }?.let { put(it, name) }
            }
        }
    }

    /**
     * Exact tokens, not substrings, compared with the normalize and normalizeCompact form of each
     * input to circuitHeroThemeType, which is why most entries appear in both underscore and
     * compact spelling. normalize('Autódromo Hermanos Rodríguez') yields
     * 'aut_dromo_hermanos_rodr_guez', the accent-stripped form listed here.
     */
    private val greenCircuitThemeTokens = setOf(
        "hungaroring",
        "imola",
        "monza",
        "baku",
        "mexico_city",
        "mexicocity",
        "rodriguez",
        "hermanos_rodriguez",
        "hermanosrodriguez",
        "autodromo_rodriguez",
        "autodromorodriguez",
        "aut_dromo_hermanos_rodr_guez",
        "autdromohermanosrodrguez",
        "interlagos",
        "jose_carlos_pace",
        "josecarlospace",
        "autodromo_jose_carlos_pace",
        "autodromojosecarlospace",
        "yas_marina",
        "yasmarina",
        "autodromo_hermanos_rodriguez",
        "autodromohermanosrodriguez",
        "mexico",
        "brazil",
        "abudhabi",
        "uae",
    )

    /**
     * Checked only after the green and Australia tests in circuitHeroThemeType, so input that
     * matches a green token and one of these gets Green. For example, circuitId 'interlagos' with
     * countryName 'USA' is Green, not Blue.
     */
    private val blueCircuitThemeTokens = setOf(
        "miami",
        "cota",
        "silverstone",
        "las_vegas",
        "lasvegas",
        "vegas",
        "circuit_of_the_americas",
        "circuitoftheamericas",
        "americas",
        "america",
        "united_states",
        "unitedstates",
        "united_states_grand_prix",
        "unitedstatesgrandprix",
        "usa",
        "austin",
        "great_britain",
        "greatbritain",
        "united_kingdom",
        "unitedkingdom",
        "las_vegas_strip_circuit",
        "lasvegasstripcircuit",
        "las_vegas_street_circuit",
        "lasvegasstreetcircuit",
        "las_vegas_strip_street_circuit",
        "lasvegasstripstreetcircuit",
    )

    /**
     * Keyed by the canonical session keys that sessionDisplayName derives; a key missing here
     * makes that method fall back to the raw name or type.
     */
    private val sessionNames = mapOf(
        "practice1" to LocalizedName("Practice 1", "练习赛 1", "フリー走行1"),
        "practice2" to LocalizedName("Practice 2", "练习赛 2", "フリー走行2"),
        "practice3" to LocalizedName("Practice 3", "练习赛 3", "フリー走行3"),
        "sprintqualifying" to LocalizedName("Sprint Qualifying", "冲刺排位赛", "スプリント予選"),
        "qualifying" to LocalizedName("Qualifying", "排位赛", "予選"),
        "sprint" to LocalizedName("Sprint", "冲刺赛", "スプリント"),
        "race" to LocalizedName("Race", "正赛", "決勝"),
    )

    /**
     * Keys are stored only in normalizeCompact form, so every caller must compact its input before
     * the lookup. Input 'Abu Dhabi' compacts to 'abudhabi' and hits that alias. An alias listed
     * under two names would keep the later add.
     */
    private val grandPrixNamesByAlias = buildMap<String, LocalizedName> {
        // Registers one localized name under the compact form of each alias.
        fun add(name: LocalizedName, vararg aliases: String) {
            aliases.forEach { alias ->
                put(normalizeCompact(alias), name)
            }
        }

        add(LocalizedName("Bahrain Grand Prix", "巴林大奖赛", "バーレーングランプリ"), "bahrain", "sakhir", "bahrain grand prix")
        add(LocalizedName("Saudi Arabian Grand Prix", "沙特阿拉伯大奖赛", "サウジアラビアグランプリ"), "jeddah", "saudi arabia", "saudi arabian grand prix")
        add(LocalizedName("Australian Grand Prix", "澳大利亚大奖赛", "オーストラリアグランプリ"), "albert park", "melbourne", "australia", "australian grand prix")
        add(LocalizedName("Emilia Romagna Grand Prix", "艾米利亚-罗马涅大奖赛", "エミリア・ロマーニャグランプリ"), "imola", "emilia romagna", "emilia romagna grand prix")
        add(LocalizedName("Japanese Grand Prix", "日本大奖赛", "日本グランプリ"), "suzuka", "japan", "japanese grand prix")
        add(LocalizedName("Chinese Grand Prix", "中国大奖赛", "中国グランプリ"), "shanghai", "china", "chinese grand prix")
        add(LocalizedName("Miami Grand Prix", "迈阿密大奖赛", "マイアミグランプリ"), "miami", "miami grand prix")
        add(LocalizedName("Monaco Grand Prix", "摩纳哥大奖赛", "モナコグランプリ"), "monaco", "monte carlo", "monaco grand prix")
        add(LocalizedName("Canadian Grand Prix", "加拿大大奖赛", "カナダグランプリ"), "montreal", "villeneuve", "canada", "canadian grand prix")
        add(LocalizedName("Spanish Grand Prix", "西班牙大奖赛", "スペイングランプリ"), "barcelona", "catalunya", "spain", "spanish grand prix")
        add(LocalizedName("Madrid Grand Prix", "马德里大奖赛", "マドリードグランプリ"), "madrid", "madring", "madrid grand prix")
        add(LocalizedName("Azerbaijan Grand Prix", "阿塞拜疆大奖赛", "アゼルバイジャングランプリ"), "baku", "azerbaijan", "azerbaijan grand prix")
        add(LocalizedName("Austrian Grand Prix", "奥地利大奖赛", "オーストリアグランプリ"), "red bull ring", "spielberg", "austria", "austrian grand prix")
        add(LocalizedName("British Grand Prix", "英国大奖赛", "イギリスグランプリ"), "silverstone", "great britain", "united kingdom", "british", "british grand prix")
        add(LocalizedName("Hungarian Grand Prix", "匈牙利大奖赛", "ハンガリーグランプリ"), "hungaroring", "hungary", "budapest", "hungarian grand prix")
        add(LocalizedName("Belgian Grand Prix", "比利时大奖赛", "ベルギーグランプリ"), "spa", "spa francorchamps", "belgium", "belgian grand prix")
        add(LocalizedName("Dutch Grand Prix", "荷兰大奖赛", "オランダグランプリ"), "zandvoort", "netherlands", "dutch grand prix")
        add(LocalizedName("Italian Grand Prix", "意大利大奖赛", "イタリアグランプリ"), "monza", "italy", "italian grand prix")
        add(LocalizedName("Singapore Grand Prix", "新加坡大奖赛", "シンガポールグランプリ"), "singapore", "marina bay", "singapore grand prix")
        add(LocalizedName("United States Grand Prix", "美国大奖赛", "アメリカグランプリ"), "cota", "austin", "circuit of the americas", "united states grand prix")
        add(LocalizedName("Mexico City Grand Prix", "墨西哥城大奖赛", "メキシコシティグランプリ"), "mexico city", "mexico", "rodriguez", "mexico city grand prix")
        add(LocalizedName("São Paulo Grand Prix", "圣保罗大奖赛", "サンパウログランプリ"), "interlagos", "sao paulo", "brazil", "brazilian grand prix")
        add(LocalizedName("Las Vegas Grand Prix", "拉斯维加斯大奖赛", "ラスベガスグランプリ"), "las vegas", "lasvegas", "vegas", "las vegas grand prix")
        add(LocalizedName("Qatar Grand Prix", "卡塔尔大奖赛", "カタールグランプリ"), "losail", "lusail", "qatar", "qatar grand prix")
        add(LocalizedName("Abu Dhabi Grand Prix", "阿布扎比大奖赛", "アブダビグランプリ"), "yas marina", "abudhabi", "uae", "abu dhabi grand prix")
    }

    /**
     * Uses the same compact-only keys as grandPrixNamesByAlias, so 'albert park' and 'albertpark'
     * collapse into one key and listing both only rewrites the same entry. circuitDisplayName
     * reads this map with keys taken from ids, names and track resource names.
     */
    private val circuitNamesByAlias = buildMap<String, LocalizedName> {
        fun add(name: LocalizedName, vararg aliases: String) {
            aliases.forEach { alias ->
                put(normalizeCompact(alias), name)
            }
        }

        add(LocalizedName("Bahrain International Circuit", "巴林国际赛道", "バーレーン・インターナショナル・サーキット"), "bahrain", "sakhir")
        add(LocalizedName("Jeddah Corniche Circuit", "吉达滨海赛道", "ジェッダ市街地コース"), "jeddah", "saudi arabia")
        add(LocalizedName("Albert Park Grand Prix Circuit", "阿尔伯特公园大奖赛赛道", "アルバート・パーク・サーキット"), "albert park", "albertpark", "melbourne", "australia")
        add(LocalizedName("Autodromo Enzo e Dino Ferrari", "恩佐与迪诺·法拉利赛道", "イモラ・サーキット"), "imola", "emilia romagna", "autodromo enzo e dino ferrari")
        add(LocalizedName("Suzuka Circuit", "铃鹿赛道", "鈴鹿サーキット"), "suzuka", "japan")
        add(LocalizedName("Shanghai International Circuit", "上海国际赛车场", "上海インターナショナル・サーキット"), "shanghai", "china")
        add(LocalizedName("Miami International Autodrome", "迈阿密国际赛道", "マイアミ・インターナショナル・オートドローム"), "miami")
        add(LocalizedName("Circuit de Monaco", "摩纳哥赛道", "モンテカルロ市街地コース"), "monaco", "monte carlo")
        add(LocalizedName("Circuit Gilles Villeneuve", "吉尔·维伦纽夫赛道", "ジル・ヴィルヌーヴ・サーキット"), "montreal", "villeneuve", "canada")
        add(LocalizedName("Circuit de Barcelona-Catalunya", "巴塞罗那-加泰罗尼亚赛道", "カタロニア・サーキット"), "barcelona", "catalunya", "spain")
        add(LocalizedName("Madring", "马德里赛道", "マドリード・サーキット"), "madrid", "madring")
        add(LocalizedName("Baku City Circuit", "巴库城市赛道", "バクー市街地コース"), "baku", "azerbaijan")
        add(LocalizedName("Red Bull Ring", "红牛环赛道", "レッドブル・リンク"), "red bull ring", "redbullring", "spielberg", "austria")
        add(LocalizedName("Silverstone Circuit", "银石赛道", "シルバーストン・サーキット"), "silverstone", "great britain", "united kingdom", "british")
        add(LocalizedName("Hungaroring", "匈格罗宁赛道", "ハンガロリンク"), "hungaroring", "hungary", "budapest")
        add(LocalizedName("Circuit de Spa-Francorchamps", "斯帕-弗朗科尔尚赛道", "スパ・フランコルシャン"), "spa", "spa francorchamps", "belgium")
        add(LocalizedName("Circuit Zandvoort", "赞德沃特赛道", "ザントフォールト・サーキット"), "zandvoort", "netherlands")
        add(LocalizedName("Monza Circuit", "蒙扎国家赛道", "モンツァ・サーキット"), "monza", "italy")
        add(LocalizedName("Marina Bay Street Circuit", "滨海湾街道赛道", "マリーナベイ市街地コース"), "singapore", "marina bay", "marinabay")
        add(LocalizedName("Circuit of the Americas", "美洲赛道", "サーキット・オブ・ジ・アメリカズ"), "cota", "austin", "americas", "united states", "usa")
        add(LocalizedName("Autodromo Hermanos Rodriguez", "罗德里格斯兄弟赛道", "エルマノス・ロドリゲス・サーキット"), "mexico city", "mexicocity", "mexico", "rodriguez")
        add(LocalizedName("Interlagos Circuit", "若泽·卡洛斯·帕塞赛道", "インテルラゴス・サーキット"), "interlagos", "sao paulo", "brazil")
        add(LocalizedName("Las Vegas Strip Circuit", "拉斯维加斯大道街道赛道", "ラスベガス・ストリップ・サーキット"), "las vegas", "lasvegas", "vegas")
        add(LocalizedName("Lusail International Circuit", "卢赛尔国际赛道", "ルサイル・インターナショナル・サーキット"), "losail", "lusail", "qatar")
        add(LocalizedName("Yas Marina Circuit", "亚斯湾赛道", "ヤス・マリーナ・サーキット"), "yas marina", "yasmarina", "abu dhabi", "abudhabi", "uae")
    }

    /**
     * Maps normalized or compact circuit, race and country forms to track resource names.
     * trackResourceNameCandidates looks up both forms, which is why most entries come in pairs.
     * The values are resource names and do not all share the 'track_' prefix.
     */
    private val trackAliases = mapOf(
        "albertpark" to "track_albert_park",
        "albert_park_grand_prix_circuit" to "track_albert_park",
        "albertparkgrandprixcircuit" to "track_albert_park",
        "shanghai" to "track_shanghai",
        "shanghai_international_circuit" to "track_shanghai",
        "shanghaiinternationalcircuit" to "track_shanghai",
        "suzuka" to "track_suzuka",
        "suzuka_circuit" to "track_suzuka",
        "suzukacircuit" to "track_suzuka",
        "suzuka_international_racing_course" to "track_suzuka",
        "suzukainternationalracingcourse" to "track_suzuka",
        "miami" to "track_miami",
        "miami_international_autodrome" to "track_miami",
        "miamiinternationalautodrome" to "track_miami",
        "montreal" to "track_montreal",
        "canadian_grand_prix" to "track_montreal",
        "canadiangrandprix" to "track_montreal",
        "circuit_gilles_villeneuve" to "track_montreal",
        "circuitgillesvilleneuve" to "track_montreal",
        "gilles_villeneuve" to "track_montreal",
        "gillesvilleneuve" to "track_montreal",
        "barcelona" to "track_barcelona",
        "spanishgp" to "track_barcelona",
        "circuit_de_barcelona_catalunya" to "track_barcelona",
        "circuitdebarcelonacatalunya" to "track_barcelona",
        "barcelona_catalunya" to "track_barcelona",
        "barcelonacatalunya" to "track_barcelona",
        "catalunya" to "track_barcelona",
        "madrid" to "track_madrid",
        "madring" to "track_madrid",
        "circuito_de_madring" to "track_madrid",
        "circuitodemadring" to "track_madrid",
        "ifema_madrid" to "track_madrid",
        "ifemamadrid" to "track_madrid",
        "monaco" to "track_monaca",
        "monaco_grand_prix" to "track_monaca",
        "monacograndprix" to "track_monaca",
        "monaco_gp" to "track_monaca",
        "monacogp" to "track_monaca",
        "monte_carlo" to "track_monaca",
        "montecarlo" to "track_monaca",
        "circuit_de_monaco" to "track_monaca",
        "circuitdemonaco" to "track_monaca",
        "bahrain" to "widget_track_bahrain",
        "jeddah" to "widget_track_jeddah",
        "saudi_arabia" to "widget_track_jeddah",
        "abu_dhabi" to "track_yas_marina",
        "abudhabi" to "track_yas_marina",
        "uae" to "track_yas_marina",
        "yas_marina" to "track_yas_marina",
        "yasmarina" to "track_yas_marina",
        "yas_marina_circuit" to "track_yas_marina",
        "yasmarinacircuit" to "track_yas_marina",
        "united_states_grand_prix" to "track_cota",
        "unitedstatesgrandprix" to "track_cota",
        "united_states_gp" to "track_cota",
        "unitedstatesgp" to "track_cota",
        "us_grand_prix" to "track_cota",
        "usgrandprix" to "track_cota",
        "austin" to "track_cota",
        "cota" to "track_cota",
        "circuit_of_the_americas" to "track_cota",
        "circuitoftheamericas" to "track_cota",
        "mexico" to "track_mexico_city",
        "mexico_city" to "track_mexico_city",
        "mexicocity" to "track_mexico_city",
        "mexico_city_grand_prix" to "track_mexico_city",
        "mexicocitygrandprix" to "track_mexico_city",
        "mexican_grand_prix" to "track_mexico_city",
        "mexicangrandprix" to "track_mexico_city",
        "rodriguez" to "track_mexico_city",
        "hermanos_rodriguez" to "track_mexico_city",
        "hermanosrodriguez" to "track_mexico_city",
        "autodromo_hermanos_rodriguez" to "track_mexico_city",
        "autodromohermanosrodriguez" to "track_mexico_city",
        "brazil" to "track_interlagos",
        "sao_paulo" to "track_interlagos",
        "saopaulo" to "track_interlagos",
        "autodromo_jose_carlos_pace" to "track_interlagos",
        "autodromojosecarlospace" to "track_interlagos",
        "austria" to "track_red_bull_ring",
        "red_bull_ring" to "track_red_bull_ring",
        "redbullring" to "track_red_bull_ring",
        "red_bull_ring_spielberg" to "track_red_bull_ring",
        "redbullringspielberg" to "track_red_bull_ring",
        "belgium" to "track_spa",
        "spa" to "track_spa",
        "spa_francorchamps" to "track_spa",
        "spafrancorchamps" to "track_spa",
        "circuit_de_spa_francorchamps" to "track_spa",
        "circuitdespafrancorchamps" to "track_spa",
        "netherlands" to "track_zandvoort",
        "zandvoort" to "track_zandvoort",
        "dutchgp" to "track_zandvoort",
        "circuit_zandvoort" to "track_zandvoort",
        "circuitzandvoort" to "track_zandvoort",
        "italy" to "track_monza",
        "monza" to "track_monza",
        "autodromo_nazionale_monza" to "track_monza",
        "autodromonazionalemonza" to "track_monza",
        "japan" to "track_suzuka",
        "china" to "track_shanghai",
        "canada" to "track_montreal",
        "australia" to "track_albert_park",
        "spain" to "track_barcelona",
        "azerbaijan" to "track_baku",
        "singapore" to "track_singapore",
        "marina_bay" to "track_singapore",
        "marinabay" to "track_singapore",
        "marina_bay_street_circuit" to "track_singapore",
        "marinabaystreetcircuit" to "track_singapore",
        "qatar" to "track_losail",
        "losail" to "track_losail",
        "lusail" to "track_losail",
        "losail_international_circuit" to "track_losail",
        "losailinternationalcircuit" to "track_losail",
        "vegas" to "track_las_vegas",
        "las_vegas" to "track_las_vegas",
        "lasvegas" to "track_las_vegas",
        "las_vegas_gp" to "track_las_vegas",
        "lasvegasgp" to "track_las_vegas",
        "las_vegas_grand_prix" to "track_las_vegas",
        "lasvegasgrandprix" to "track_las_vegas",
        "las_vegas_strip_circuit" to "track_las_vegas",
        "lasvegasstripcircuit" to "track_las_vegas",
        "las_vegas_street_circuit" to "track_las_vegas",
        "lasvegasstreetcircuit" to "track_las_vegas",
        "las_vegas_strip_street_circuit" to "track_las_vegas",
        "lasvegasstripstreetcircuit" to "track_las_vegas",
        "las_vegas_grand_prix_circuit" to "track_las_vegas",
        "lasvegasgrandprixcircuit" to "track_las_vegas",
        "silverstone" to "track_silverstone",
        "great_britain" to "track_silverstone",
        "greatbritain" to "track_silverstone",
        "united_kingdom" to "track_silverstone",
        "unitedkingdom" to "track_silverstone",
        "britishgp" to "track_silverstone",
        "hungary" to "track_hungaroring",
        "sepang" to "track_sepang",
        "sepang_international_circuit" to "track_sepang",
        "sepanginternationalcircuit" to "track_sepang",
    )

    /**
     * Country names and adjectives mapped to flag resource names. Multi-word keys use underscores
     * because flagResourceNameCandidates also tries normalize of the name. CJK keys can match only
     * the raw trimmed lower-case name, since normalize removes them.
     */
    private val flagAliases = mapOf(
        "china" to "flag_china", "中国" to "flag_china",
        "canada" to "flag_canada", "canadian" to "flag_canada", "加拿大" to "flag_canada",
        "hungary" to "flag_hungary", "匈牙利" to "flag_hungary",
        "qatar" to "flag_qatar", "卡塔尔" to "flag_qatar",
        "mexico" to "flag_mexico", "mexican" to "flag_mexico", "墨西哥" to "flag_mexico",
        "austria" to "flag_austria", "奥地利" to "flag_austria",
        "bahrain" to "flag_bahrain", "巴林" to "flag_bahrain",
        "brazil" to "flag_brazil", "brazilian" to "flag_brazil", "巴西" to "flag_brazil",
        "germany" to "flag_germany", "german" to "flag_germany", "德国" to "flag_germany",
        "italy" to "flag_italy", "italian" to "flag_italy", "意大利" to "flag_italy",
        "monaco" to "flag_monaco", "monegasque" to "flag_monaco", "摩纳哥" to "flag_monaco",
        "singapore" to "flag_singapore", "新加坡" to "flag_singapore",
        "new_zealand" to "flag_new_zealand", "new_zealander" to "flag_new_zealand", "新西兰" to "flag_new_zealand",
        "japan" to "flag_japan", "japanese" to "flag_japan", "jp" to "flag_japan", "jpn" to "flag_japan", "日本" to "flag_japan",
        "belgium" to "flag_belgium", "比利时" to "flag_belgium",
        "saudi_arabia" to "flag_saudi_arabia", "saudi" to "flag_saudi_arabia", "沙特" to "flag_saudi_arabia",
        "france" to "flag_france", "french" to "flag_france", "法国" to "flag_france",
        "thailand" to "flag_thailand", "thai" to "flag_thailand", "泰国" to "flag_thailand",
        "australia" to "flag_australia", "australian" to "flag_australia", "澳大利亚" to "flag_australia",
        "switzerland" to "flag_switzerland", "瑞士" to "flag_switzerland",
        "united_states" to "flag_united_states", "usa" to "flag_united_states", "america" to "flag_united_states", "美国" to "flag_united_states",
        "finland" to "flag_finland", "finnish" to "flag_finland", "芬兰" to "flag_finland",
        "united_kingdom" to "flag_united_kingdom", "uk" to "flag_united_kingdom", "great_britain" to "flag_united_kingdom", "british" to "flag_united_kingdom", "英国" to "flag_united_kingdom",
        "netherlands" to "flag_netherlands", "dutch" to "flag_netherlands", "荷兰" to "flag_netherlands",
        "spain" to "flag_spain", "spanish" to "flag_spain", "西班牙" to "flag_spain",
        "azerbaijan" to "flag_azerbaijan", "阿塞拜疆" to "flag_azerbaijan",
        "argentina" to "flag_argentina", "argentine" to "flag_argentina", "阿根廷" to "flag_argentina",
        "united_arab_emirates" to "flag_united_arab_emirates", "uae" to "flag_united_arab_emirates", "阿联酋" to "flag_united_arab_emirates",
    )

    /**
     * Two- and three-letter country codes mapped to flag names. flagResourceNameCandidates reads
     * this map with the name as well as the code, so a code passed in the name slot still
     * resolves.
     */
    private val flagCodeAliases = mapOf(
        "au" to "flag_australia",
        "at" to "flag_austria",
        "az" to "flag_azerbaijan",
        "bh" to "flag_bahrain",
        "be" to "flag_belgium",
        "br" to "flag_brazil",
        "ca" to "flag_canada",
        "cn" to "flag_china",
        "fr" to "flag_france",
        "de" to "flag_germany",
        "hu" to "flag_hungary",
        "it" to "flag_italy",
        "jp" to "flag_japan",
        "mx" to "flag_mexico",
        "mc" to "flag_monaco",
        "nl" to "flag_netherlands",
        "nz" to "flag_new_zealand",
        "qa" to "flag_qatar",
        "sa" to "flag_saudi_arabia",
        "sg" to "flag_singapore",
        "es" to "flag_spain",
        "ch" to "flag_switzerland",
        "th" to "flag_thailand",
        "ae" to "flag_united_arab_emirates",
        "gb" to "flag_united_kingdom",
        "us" to "flag_united_states",
        "ar" to "flag_argentina",
        "fi" to "flag_finland",
        "aus" to "flag_australia",
        "chn" to "flag_china",
        "jpn" to "flag_japan",
        "usa" to "flag_united_states",
        "can" to "flag_canada",
        "mon" to "flag_monaco",
        "esp" to "flag_spain",
        "aut" to "flag_austria",
        "gbr" to "flag_united_kingdom",
        "bel" to "flag_belgium",
        "hun" to "flag_hungary",
        "ned" to "flag_netherlands",
        "nld" to "flag_netherlands",
        "ita" to "flag_italy",
        "aze" to "flag_azerbaijan",
        "brn" to "flag_bahrain",
        "bhr" to "flag_bahrain",
        "sgp" to "flag_singapore",
        "mex" to "flag_mexico",
        "bra" to "flag_brazil",
        "qat" to "flag_qatar",
        "uae" to "flag_united_arab_emirates",
        "are" to "flag_united_arab_emirates",
        "arg" to "flag_argentina",
        "fin" to "flag_finland",
        "che" to "flag_switzerland",
        "sui" to "flag_switzerland",
        "nzl" to "flag_new_zealand",
        "tha" to "flag_thailand",
        "deu" to "flag_germany",
        "fra" to "flag_france",
        "sau" to "flag_saudi_arabia",
    )

    /**
     * Country codes keyed by surname, underscore full name, lower-case TLA and a few CJK names.
     * Keys made of CJK characters, including those with a space, can match only through the
     * trimmed raw lookups in driverCountryCode, because normalize and normalizeCompact strip CJK
     * characters.
     */
    private val driverCountryCodes = mapOf(
        "verstappen" to "NL", "max_verstappen" to "NL", "ver" to "NL",
        "norris" to "GB", "lando_norris" to "GB", "nor" to "GB",
        "piastri" to "AU", "oscar_piastri" to "AU", "pia" to "AU",
        "leclerc" to "MC", "charles_leclerc" to "MC", "lec" to "MC",
        "hamilton" to "GB", "lewis_hamilton" to "GB", "ham" to "GB",
        "russell" to "GB", "george_russell" to "GB", "rus" to "GB",
        "antonelli" to "IT", "andrea_kimi_antonelli" to "IT", "ant" to "IT", "kimi_antonelli" to "IT",
        "alonso" to "ES", "fernando_alonso" to "ES", "alo" to "ES",
        "sainz" to "ES", "carlos_sainz" to "ES", "sai" to "ES",
        "perez" to "MX", "sergio_perez" to "MX", "per" to "MX",
        "bearman" to "GB", "oliver_bearman" to "GB", "bea" to "GB",
        "doohan" to "AU", "jack_doohan" to "AU", "doo" to "AU",
        "ricciardo" to "AU", "daniel_ricciardo" to "AU", "ric" to "AU",
        "stroll" to "CA", "lance_stroll" to "CA", "str" to "CA",
        "albon" to "TH", "alexander_albon" to "TH", "alex_albon" to "TH", "alb" to "TH",
        "gasly" to "FR", "pierre_gasly" to "FR", "gas" to "FR",
        "ocon" to "FR", "esteban_ocon" to "FR", "oco" to "FR",
        "hadjar" to "FR", "isack_hadjar" to "FR", "had" to "FR",
        "hulkenberg" to "DE", "nico_hulkenberg" to "DE", "hul" to "DE",
        "lawson" to "NZ", "liam_lawson" to "NZ", "law" to "NZ",
        "bortoleto" to "BR", "gabriel_bortoleto" to "BR", "bor" to "BR",
        "colapinto" to "AR", "franco_colapinto" to "AR", "col" to "AR",
        "bottas" to "FI", "valtteri_bottas" to "FI", "bot" to "FI",
        "tsunoda" to "JP", "yuki_tsunoda" to "JP", "tsu" to "JP", "角田裕毅" to "JP",
        "hirakawa" to "JP", "ryo_hirakawa" to "JP", "hir" to "JP",
        "平川亮" to "JP", "平川 亮" to "JP", "亮 平川" to "JP",
        "sargeant" to "US", "logan_sargeant" to "US", "sar" to "US",
        "zhou" to "CN", "guanyu_zhou" to "CN", "zhou_guanyu" to "CN", "zho" to "CN", "周冠宇" to "CN",
        "magnussen" to "DK", "kevin_magnussen" to "DK", "mag" to "DK",
    )

    /**
     * Lower-cases with Locale.ROOT, turns '&' into 'and', collapses each run of characters outside
     * a-z and 0-9 into one underscore, and trims underscores at the edges. 'Spa-Francorchamps'
     * becomes 'spa_francorchamps' and 'São Paulo' becomes 's_o_paulo'. Text made only of CJK
     * characters becomes empty, which is why callers guard with ifBlank.
     */
    fun normalize(value: String): String = value.trim().lowercase(Locale.ROOT).replace("&", "and").replace(Regex("[^a-z0-9]+"), "_").trim('_')
    /**
     * Works like normalize but deletes the disallowed runs instead of replacing them:
     * 'Spa-Francorchamps' becomes 'spafrancorchamps' and 'São Paulo' becomes 'sopaulo'.
     */
    fun normalizeCompact(value: String): String = value.trim().lowercase(Locale.ROOT).replace("&", "and").replace(Regex("[^a-z0-9]+"), "")

    /**
     * Resolves a driver in a fixed order: the TLA, then the full name in three key forms, then the
     * racing number; the first hit returns at once. With tla ' ver ', the trimmed upper-case key
     * 'VER' is tried first. A name 'A B-C' then tries 'a b-c', 'a_b_c' and 'abc' in
     * driversByAlias. Returns null when all three inputs are null, blank or unknown, and callers
     * then fall back to the raw input.
     */
    fun driverInfo(
        tla: String?,
        fullName: String?,
        racingNumber: String?,
    ): DriverInfo? {
        val normalizedTla = tla.orEmpty().trim().uppercase(Locale.ROOT)
        // A TLA that is present but unknown is not an error; control moves on to the name lookups.
        if (normalizedTla.isNotBlank()) driversByTla[normalizedTla]?.let { return it }
        // driversByAlias also holds each TLA, so a TLA passed in the name slot resolves here too.
        // driverInstagramProfile relies on this by passing one key as both arguments.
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
        // The number must match exactly after trimming; it is not parsed, so a zero-padded number
        // finds nothing.
        if (number.isNotBlank()) driversByNumber[number]?.let { return it }
        return null
    }

    /**
     * Tries code, then driverId, then fullName. Each key goes into driverInfo as both TLA and
     * name, so any of them may hold a code or a name. The first key that resolves to a driver with
     * a listed handle wins. A key that resolves to a driver without a handle is skipped rather
     * than ending the search.
     */
    fun driverInstagramProfile(
        driverId: String?,
        code: String?,
        fullName: String?,
    ): DriverSocialProfile? =
        listOfNotNull(code, driverId, fullName).firstNotNullOfOrNull { key ->
            val driver = driverInfo(key, key, null)
            driver?.tla?.let(driverInstagramProfilesByTla::get)
        }

    /**
     * True when any single UTF-16 char falls in one of the listed Unicode blocks, so one kanji or
     * kana inside otherwise Latin text is enough.
     */
    private fun isCjk(text: String): Boolean =
        text.any {
            it.code in 0x4E00..0x9FFF ||
                it.code in 0x3400..0x4DBF || // CJK Ext A
                it.code in 0x3040..0x30FF || // Hiragana + Katakana
                it.code in 0x30A0..0x30FF ||
                it.code in 0x31F0..0x31FF
        }

    /**
     * Tries the trimmed lower-case text, then normalize, then normalizeCompact against
     * driverJapaneseNames. ' VER ' hits the 'ver' key on the first try, and '44' hits a number
     * key. Blank or null input returns null without building the lazy table.
     */
    fun driverJapaneseName(candidate: String?): String? {
        val raw = candidate?.trim().orEmpty()
        if (raw.isBlank()) return null
        driverJapaneseNames[raw.lowercase(Locale.ROOT)]?.let { return it }
        val normalized = normalize(raw)
        if (normalized.isNotBlank()) driverJapaneseNames[normalized]?.let { return it }
        val compact = normalizeCompact(raw)
        if (compact.isNotBlank()) driverJapaneseNames[compact]?.let { return it }
        return null
    }

    /**
     * The Chinese branch shows the table's Chinese name, else fallback, else tla; fullName helps
     * resolve the driver but is never shown as text there. The English branch prefers the resolved
     * English name, then a fullName with no CJK characters, then a non-CJK fallback, then tla.
     * With every input missing, both branches return an empty string.
     */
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
            // Reached with a blank pick. For example, fallback '' and tla 'XYZ' first choose the
            // empty fallback, and this line then returns 'XYZ'.
            englishName.ifBlank { info?.fullName ?: fallback.orEmpty().ifBlank { tla.orEmpty() } }
        }
    }

    /**
     * Dispatches on the locale key's language prefix. 'zh…' uses the Chinese branch. 'ja…' first
     * searches the Japanese table with tla, fullName, fallback and racingNumber, in that order.
     * Every other key, including an empty one, gets the English name.
     */
    fun driverDisplayName(
        tla: String?,
        fullName: String?,
        racingNumber: String?,
        fallback: String?,
        localeKey: String,
    ): String =
        when {
            localeKey.startsWith("zh") -> driverDisplayName(tla, fullName, racingNumber, fallback, true)
            localeKey.startsWith("ja") -> {
                val candidates =
                    listOfNotNull(
                        tla,
                        fullName,
                        fallback,
                        racingNumber,
                    )
                // firstNotNullOfOrNull stops at the first candidate that has a Japanese name, so a
                // tla hit wins over a conflicting fullName.
                val japanese = candidates.firstNotNullOfOrNull { driverJapaneseName(it) }
                // With no Japanese match, the English name is shown, not the Chinese one.
                japanese ?: driverDisplayName(tla, fullName, racingNumber, fallback, false)
            }
            else -> driverDisplayName(tla, fullName, racingNumber, fallback, false)
        }

    /**
     * Splits a display name into a (first, second) pair. For 'zh' and 'ja' keys the fixed per-TLA
     * tables win; otherwise a resolved or raw name is split. Every TLA in drivers appears in both
     * tables, so the string splitting in those two branches runs only when no driver resolved and
     * the given tla is missing from the table too.
     */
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
            // Falls back through the Chinese name, fallback, fullName and tla, so this may be
            // Latin text that is split on spaces below.
            val full = info?.chineseName ?: fallback.orEmpty().ifBlank { fullName.orEmpty().ifBlank { tla.orEmpty() } }
            return when {
                // The Chinese split keeps the first '·' segment apart: 'A·B·C' gives ('A', 'B·C').
                full.contains("·") -> {
                    val parts = full.split("·")
                    parts[0].trim() to parts.drop(1).joinToString("·").trim()
                }
                full.contains(" ") -> {
                    val parts = full.split("\\s+".toRegex()).filter { it.isNotEmpty() }
                    // 'A B C' gives ('A', 'B C'); a single word gives (word, '').
                    if (parts.size >= 2) parts[0] to parts.drop(1).joinToString(" ") else full to ""
                }
                else -> full to ""
            }
        }
        // Japanese locale
        if (localeKey.startsWith("ja")) {
            val code = info?.tla ?: tla
            japaneseDriverNameParts(code)?.let { return it }
            // Japanese text comes first from the lazy table, searched with the resolved TLA, the
            // given tla, fullName, fallback and racingNumber. Otherwise fallback or fullName is
            // used only if it already looks Japanese, meaning it has CJK characters or contains
            // '・'. A null result skips to the generic split below instead of returning.
            val full =
                listOfNotNull(info?.tla, tla, fullName, fallback, racingNumber)
                    .firstNotNullOfOrNull { key -> driverJapaneseName(key) }
                    ?: fallback?.takeIf { it.isNotBlank() && (isCjk(it) || it.contains("・")) }
                    ?: fullName?.takeIf { it.isNotBlank() && (isCjk(it) || it.contains("・")) }
            if (full != null) {
                return when {
                    // The Japanese split keeps the last '・' segment apart, the reverse of the
                    // Chinese rule: 'A・B・C' gives ('A・B', 'C').
                    full.contains("・") -> {
                        val parts = full.split("・")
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
                // Generic path, also reached from 'ja' when no Japanese text was found. A resolved
                // driver's English name wins, then a non-CJK fullName, then a non-CJK fallback,
                // then tla. The ifBlank after the when repeats that chain when the pick is empty.
                info != null -> info.fullName
                fullName.isNullOrBlank() || isCjk(fullName) -> fallback?.takeIf { !isCjk(it) } ?: tla.orEmpty()
                else -> fullName
            }.ifBlank { info?.fullName ?: fallback.orEmpty().ifBlank { tla.orEmpty() } }
        // 'A B C' becomes ('A', 'B C'), one word gives (word, ''), and a name that is all blank
        // returns (name, '').
        val parts = fullNameRaw.trim().split("\\s+".toRegex()).filter { it.isNotEmpty() }
        if (parts.isEmpty()) return fullNameRaw to ""
        if (parts.size == 1) return parts.first() to ""
        return parts.first() to parts.drop(1).joinToString(" ")
    }

    /**
     * Builds the profile URL by parsing a URI and converting it with toURL. A handle that makes
     * the URI or URL invalid throws inside runCatching and yields null, so a bad handle is dropped
     * instead of failing object initialization.
     */
    private fun socialProfile(handle: String): DriverSocialProfile? {
        val url = runCatching { URI("https://www.instagram.com/$handle/").toURL().toString() }.getOrNull() ?: return null
        return DriverSocialProfile(handle, url)
    }

    /**
     * Null whenever driverInfo resolves nothing; unlike driverResourceNameCandidates, there is no
     * raw fallback here.
     */
    fun driverAssetToken(tla: String?, fullName: String?, racingNumber: String?): String? =
        driverInfo(tla, fullName, racingNumber)?.assetToken

    /**
     * Returns the team name and colour copied into the driver record when it was built; the colour
     * has no leading '#'.
     */
    fun driverTeamInfo(tla: String?, fullName: String?, racingNumber: String?): DriverTeamInfo? =
        driverInfo(tla, fullName, racingNumber)?.teamInfo

    /**
     * Turns every token from driverTokenCandidates into prefix + token + suffix, keeping that
     * method's order, so the resolved asset token leads. With the default prefix, token 'x'
     * becomes 'driver_x'.
     */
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

    /**
     * Resolves from a single value; the two-argument overload below tries the id first.
     */
    fun teamHexFor(teamName: String?): String? =
        teamInfo(teamName)?.hex

    /**
     * The id is tried first and the name only when the id resolves to no team, so a known id wins
     * over a conflicting name.
     */
    fun teamHexFor(teamId: String?, teamName: String?): String? =
        (teamInfo(teamId) ?: teamInfo(teamName))?.hex

    fun teamSurfaceHexFor(teamName: String?): String? =
        teamInfo(teamName)?.surfaceHex

    fun teamSurfaceHexFor(teamId: String?, teamName: String?): String? =
        (teamInfo(teamId) ?: teamInfo(teamName))?.surfaceHex

    /**
     * Returns the resolved team's asset token. For an unknown team it returns normalize of the
     * first of id and name whose normalized form is not blank, and null only when neither has one.
     */
    fun teamAssetToken(teamId: String?, teamName: String?): String? =
        (teamInfo(teamId) ?: teamInfo(teamName))?.assetToken
            ?: listOfNotNull(teamId, teamName).map(::normalize).firstOrNull { it.isNotBlank() }

    /**
     * Each distinct token (resolved asset token, then normalize and normalizeCompact of id and
     * name) is fed to every prefix through String.format, so each prefix is a format pattern with
     * a placeholder such as %s. All prefixes run for one token before the next token: prefixes
     * ['a_%s', 'b_%s'] with tokens ['t', 'u'] give 'a_t', 'b_t', 'a_u', 'b_u'. A prefix with no
     * placeholder yields itself for every token, and the final distinct keeps one copy.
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

    /**
     * Returns up to two drivers, in drivers order, whose team resolves to the requested team's
     * asset token, compared ignoring case. Each driver's team display name is mapped back through
     * teamAssetToken. That works because display names are registered in teamsByAlias.
     */
    fun teamDrivers(teamId: String?, teamName: String? = null): List<DriverInfo> {
        val key = teamAssetToken(teamId, teamName)
            ?: listOfNotNull(teamId, teamName).map(::normalize).firstOrNull { it.isNotBlank() }
        if (key != null) {
            val matched = drivers.filter { driver ->
                (teamAssetToken(driver.teamInfo.teamName, null) ?: normalize(driver.teamInfo.teamName))
                    .equals(key, ignoreCase = true)
            }
            // take(2) keeps the first two matches in list order; a third driver on the same team
            // is never returned.
            if (matched.isNotEmpty()) return matched.take(2)
        }
        // When the team is blank, unknown or has no drivers, the result is the first two drivers
        // of one hard-coded team rather than an empty list.
        return drivers
            .filter { teamAssetToken(it.teamInfo.teamName, null).equals("mclaren", ignoreCase = true) }
            .take(2)
    }

    /**
     * Builds track resource names from circuit id, circuit name, race name and country name, plus
     * the id with hyphens turned into underscores and the name without the word 'Circuit'. For
     * each value it tries localizedTrackAlias, then the normalize key and the compact key in
     * trackAliases, then builds 'track_' names; distinct keeps first occurrences. circuitName
     * 'Circuit Zandvoort' gives ['track_zandvoort', 'track_circuit_zandvoort',
     * 'track_circuitzandvoort'].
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
     * Fixed Chinese name halves per TLA, looked up after Kotlin's locale-independent uppercase().
     * An unknown or blank code returns null, and the caller then splits a string instead.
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

    /**
     * Japanese counterpart of chineseDriverNameParts with the same set of codes. In
     * driverDisplayNameParts it takes precedence over the Japanese name table.
     */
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

    /**
     * Collects flag resource names in this order: the raw lower-case name, its normalize form, the
     * name read as a code, the code, the code read as a name, then a built 'flag_' name; distinct
     * keeps first occurrences. Name 'Great Britain' with code 'GB' gives ['flag_united_kingdom',
     * 'flag_great_britain'].
     */
    fun flagResourceNameCandidates(
        countryName: String?,
        countryCode: String?
    ): List<String> {
        // Kotlin's lowercase() without arguments is locale-independent, which matches the
        // lower-case keys of both flag maps.
        val normalizedName = countryName?.trim()?.lowercase().orEmpty()
        val normalizedCode = countryCode?.trim()?.lowercase().orEmpty()
        // When both inputs are blank there are no candidates at all, not even a built name.
        if (normalizedName.isBlank() && normalizedCode.isBlank()) return emptyList()

        return listOfNotNull(
            flagAliases[normalizedName],
            flagAliases[normalize(normalizedName)],
            flagCodeAliases[normalizedName],
            flagCodeAliases[normalizedCode].takeIf { normalizedCode.isNotBlank() },
            flagAliases[normalizedCode].takeIf { normalizedCode.isNotBlank() },
            normalize(normalizedName).takeIf { it.isNotBlank() }?.let { "flag_$it" }
        ).distinct()
    }

    /**
     * Picks a hero theme in a fixed priority: Green, Australia, Blue, Belgium, Netherlands, Qatar,
     * with Japan as the default. circuitName 'Silverstone Circuit' misses the blue tokens, because
     * 'silverstone_circuit' is not listed, but the keyword test finds 'silverstone' and yields
     * Blue. Input that matches nothing, or no input at all, gets Japan.
     */
    fun circuitHeroThemeType(
        circuitId: String?,
        circuitName: String?,
        raceName: String? = null,
        countryName: String? = null
    ): CircuitHeroThemeType {
        // Null inputs are dropped; an empty list makes every test below false.
        val rawValues = listOfNotNull(circuitId, circuitName, raceName, countryName)
        // Each raw value contributes its underscore and compact forms, so the token sets can list
        // either spelling.
        val normalizedValues = rawValues.flatMap { raw ->
            listOf(normalize(raw), normalizeCompact(raw))
        }
        // Keywords are substring tests on each lower-cased raw value, so they also hit inside
        // longer names. Lower-casing only affects the Latin 'silverstone' test; the CJK keywords
        // are unchanged by it.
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
        // Includes 'rodriguez' and 'hermanos' as Latin substrings, so any raw value containing
        // them is Green even when its exact token is missing from greenCircuitThemeTokens.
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
        // Only CJK keywords here; Latin Australian input is caught by the exact tokens in the when
        // below.
        val isAustraliaLike = rawValues.any {
            val raw = it.lowercase()
            raw.contains("澳大利亚") ||
                raw.contains("澳洲") ||
                raw.contains("阿尔伯特公园")
        }
        // '斯帕' is matched as a substring, so longer CJK names that contain it also count as
        // Belgium.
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
            normalizedValues.any { it in greenCircuitThemeTokens } -> CircuitHeroThemeType.Green
            isGreenLike -> CircuitHeroThemeType.Green
            // 'Albert Park' normalizes to 'albert_park' and compacts to 'albertpark', so both
            // spellings of a circuit name hit this inline set.
            normalizedValues.any { it in setOf("albert_park", "albertpark", "australia") } -> CircuitHeroThemeType.Australia
            isAustraliaLike -> CircuitHeroThemeType.Australia
            // Blue comes after Green and Australia, so input that also matches one of those never
            // reaches this branch.
            normalizedValues.any { it in blueCircuitThemeTokens } -> CircuitHeroThemeType.Blue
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

    /**
     * Maps the theme type to fixed mid and deep Long values. The when is exhaustive over the enum,
     * so a new CircuitHeroThemeType value will not compile until a branch is added here.
     */
    fun circuitTheme(
        circuitId: String?,
        circuitName: String?,
        raceName: String? = null,
        countryName: String? = null
    ): CircuitTheme {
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

    /**
     * Turns a circuit or race label into a short token. The first listed CJK place name found as a
     * substring decides the token, in branch order, so text containing two place names takes the
     * earlier branch. Other text is normalized, each 'grand_prix' is removed, a doubled underscore
     * left behind is collapsed, and edge underscores are trimmed. 'Las Vegas Grand Prix' gives
     * 'las_vegas', and 'X Grand Prix Y' gives 'x_y'.
     */
    fun liveTimingCircuitToken(value: String): String {
        // Only trimmed, because the CJK substring tests need no case folding; the else branch
        // normalizes the original value itself.
        val normalized = value.trim()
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

    /**
     * Looks up gpName, circuitId and circuitName, in that order, each by its compact form and by
     * the compact form of its liveTimingCircuitToken. The lazy sequence stops at the first key
     * found in grandPrixNamesByAlias. 'Italian Grand Prix' hits directly as 'italiangrandprix'. A
     * Chinese name containing 意大利 misses the compact lookup, but its token 'monza' hits. The name
     * found is then picked by locale key.
     */
    fun grandPrixDisplayName(
        gpName: String?,
        circuitId: String?,
        circuitName: String?,
        localeKey: String,
        fallback: String
    ): String {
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
        // With no match, the caller's fallback is returned unchanged unless it is blank; then a
        // generic Grand Prix word in the locale's language is used.
        return translated ?: fallback.ifBlank {
            when {
                localeKey.startsWith("zh") -> "大奖赛"
                localeKey.startsWith("ja") -> "グランプリ"
                else -> "Grand Prix"
            }
        }
    }

    /**
     * Builds lookup values from circuitId, circuitName and the track resource candidates with
     * 'track_' removed. Like grandPrixDisplayName, it tries the compact form and the compact
     * liveTimingCircuitToken of each value until circuitNamesByAlias hits. circuitName 'Circuit
     * Zandvoort' misses as 'circuitzandvoort', but the track candidate 'zandvoort' finds it.
     */
    fun circuitDisplayName(
        circuitId: String?,
        circuitName: String?,
        localeKey: String,
        fallback: String
    ): String {
        // circuitName is kept aside as the second source for the fallback text below.
        val source = circuitName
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

        // Here fallback is preferred over circuitName, and both are trimmed.
        val base = fallback.trim().ifBlank { source.orEmpty().trim() }
        if (base.isBlank()) {
            return when {
                localeKey.startsWith("zh") -> "赛道"
                localeKey.startsWith("ja") -> "サーキット"
                else -> "Circuit"
            }
        }
        // Appends a locale word unless the text already ends with one: zh base 'X' becomes 'X赛道'
        // and ja base 'X' becomes 'Xサーキット'. Other locales keep any base that contains circuit,
        // autodrome, raceway, ring or course in any case. So 'Hungaroring' stays as it is and
        // 'Foo' becomes 'Foo Circuit'.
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

    /**
     * Resolves the session key from the name or type and returns its localized name,
     * falling back to the raw name, then the type, then [fallback].
     */
    fun sessionDisplayName(name: String?, type: String?, localeKey: String, fallback: String): String {
        // Takes name, then type, trims and lower-cases them, and maps the first one that fits a
        // branch to a canonical key. Branches run top to bottom and the first one satisfied wins.
        // 'Free Practice 2' becomes 'free practice 2', misses the first branch, contains 'practice
        // 2' and gives 'practice2'. When neither input fits, key stays null.
        val key = listOfNotNull(name, type)
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .firstNotNullOfOrNull { candidate ->
                val normalized = candidate.trim().lowercase()
                when {
                    normalized in setOf(
                        "practice 1", "practice1", "", "", "", "",
                        "\u7b2c\u4e00\u8282\u7ec3\u4e60\u8d5b", "", "", "", "", "", "", "",
                        "free practice 1", "free practice1"
                    ) ||
                        normalized.hasAlias("") ||
                        normalized.hasAlias("") ||
                        normalized.hasAlias("") ||
                        normalized.hasAlias("") ||
                        "practice 1" in normalized ||
                        "free practice 1" in normalized -> "practice1"
                    normalized in setOf(
                        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
                    ) ||
                        normalized.hasAlias("") ||
                        normalized.hasAlias("") ||
                        normalized.hasAlias("") ||
                        normalized.hasAlias("") ||
                        "practice 2" in normalized ||
                        "free practice 2" in normalized -> "practice2"
                    normalized in setOf(
                        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
                    ) ||
                        normalized.hasAlias("") ||
                        normalized.hasAlias("") ||
                        normalized.hasAlias("") ||
                        normalized.hasAlias("") ||
                        "practice 3" in normalized ||
                        "free practice 3" in normalized -> "practice3"
                    // Any text containing 'shootout' counts as sprint qualifying.
                    normalized in setOf("", "", "", "", "", "", "", "") ||
                        normalized.hasAlias("") ||
                        "shootout" in normalized -> "sprintqualifying"
                    normalized in setOf("", "", "", "") ||
                        normalized.hasAlias("") -> "qualifying"
                    normalized in setOf("", "", "") ||
                        normalized.hasAlias("") -> "sprint"
                    normalized in setOf("", "", "", "", "", "") ||
                        normalized.hasAlias("") ||
                        normalized.hasAlias("") ||
                        normalized.hasAlias("") -> "race"
                    // Catch-all: any other text containing 'practice' becomes 'practice1'. It must
                    // stay after the numbered practice branches, or it would take their input.
                    normalized.hasAlias("") || "practice" in normalized -> "practice1"
                    else -> null
                }
            }
        // A null key finds nothing in sessionNames, so control falls through to the raw values.
        sessionNames[key]?.value(localeKey)?.let { return it }
        // Falls back to the original untrimmed name, then type, then fallback, skipping blank
        // ones.
        return name?.takeIf { !it.isBlank() } ?: type?.takeIf { !it.isBlank() } ?: fallback
    }

    /**
     * Builds a DriverInfo and copies the team's display name and colour, with the leading '#'
     * removed, into DriverTeamInfo. The team is found by exact asset-token equality. A token
     * missing from teams, including null, makes first() throw while the drivers list is being
     * built.
     */
    private fun driver(
        tla: String,
        fullName: String,
        chineseName: String,
        racingNumber: String,
        assetToken: String,
        teamToken: String?,
        vararg aliases: String
    ) = DriverInfo(
        tla = tla,
        fullName = fullName,
        chineseName = chineseName,
        racingNumber = racingNumber,
        assetToken = assetToken,
        teamInfo = teams.first { it.assetToken == teamToken }.let {
            DriverTeamInfo(it.displayName, it.hex.removePrefix("#"))
        },
        aliases = aliases.toList()
    )

    /**
     * driverInfo gets the code as TLA, the name (or the id when the name is null) as full name,
     * and the id as racing number, so a numeric id can resolve by number. The list starts with the
     * resolved asset token, then the normalized id, name and code, then asset tokens found by
     * looking up each field alone. Blanks are dropped and distinct keeps first occurrences.
     */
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

    /**
     * Tries the same three key forms that teamsByAlias stores: trimmed lower-case, normalize, then
     * normalizeCompact. Null or blank input returns null.
     */
    private fun teamInfo(value: String?): TeamInfo? {
        val normalized = value.orEmpty()
        if (normalized.isBlank()) return null
        return teamsByAlias[normalized.trim().lowercase()] ?: teamsByAlias[normalize(normalized)] ?: teamsByAlias[normalizeCompact(normalized)]
    }

    /**
     * True when the string ends with at least one of the suffixes; an empty suffix list gives
     * false.
     */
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
        // Only trimmed and lower-cased, not normalized, so the Latin tests match raw substrings:
        // 'Las-Vegas' misses 'las vegas' but still contains 'vegas'.
        val normalized = value.trim().lowercase()
        // Branches run in order and the first match wins. The Latin tests are substring tests, so
        // 'cota' or 'austin' anywhere in the text maps to 'track_cota'.
        return when {
            normalized.hasAlias("") ||
                normalized.hasAlias("") ||
                normalized.hasAlias("") -> "track_monaca"
            normalized.hasAlias("") ||
                normalized.hasAlias("") ||
                normalized.hasAlias("") ||
                "las vegas" in normalized ||
                "vegas" in normalized ||
                "lasvegas" in normalized -> "track_las_vegas"
            normalized.hasAlias("") ||
                normalized.hasAlias("") -> "track_mexico_city"
            normalized.hasAlias("") ||
                normalized.hasAlias("") -> "track_montreal"
            normalized.hasAlias("") ||
                normalized.hasAlias("") ||
                "\u30a2\u30e1\u30ea\u30ab\u30b0\u30e9\u30f3\u30d7\u30ea" in normalized ||
                "\u30b5\u30fc\u30ad\u30c3\u30c8\u30fb\u30aa\u30d6\u30fb\u30b8\u30fb\u30a2\u30e1\u30ea\u30ab\u30ba" in normalized ||
                normalized.hasAlias("") ||
                normalized.hasAlias("") ||
                "circuit of the americas" in normalized ||
                "cota" in normalized ||
                "austin" in normalized -> "track_cota"
            normalized.hasAlias("") ||
                "\u30f4\u30a3\u30eb\u30cc\u30fc\u30f4" in normalized ||
                normalized.hasAlias("") ||
                normalized.hasAlias("") -> "track_montreal"
            normalized.hasAlias("") ||
                normalized.hasAlias("") ||
                normalized.hasAlias("") ||
                normalized.hasAlias("") ||
                normalized.hasAlias("") -> "track_mexico_city"
            else -> null
        }
    }

    /**
     * Removes each listed token wherever it appears, ignoring case, in list order. The input is
     * trimmed once, before the removals.
     */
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
            .let { text -> Regex("").takeIf { it.pattern.isNotEmpty() }?.replace(text, " ") ?: text }
    }

    // A blank alias (its text lost) matches nothing, where `"" in text` would match everything.
    private fun String.hasAlias(alias: String): Boolean = alias.isNotEmpty() && alias in this

    /**
     * Upper-case widget label for the team resolved from id, then name. A resolved team gets a
     * fixed label for its asset token, or else its display name upper-cased. An unresolved team
     * upper-cases the trimmed teamName, else teamId, else 'TEAM', using Locale.US.
     */
    fun teamWidgetDisplayName(teamId: String? = null, teamName: String? = null): String {
        val info = teamInfo(teamId) ?: teamInfo(teamName)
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
        // Resolves from id first, then name, as the colour lookups do.
        val info = teamInfo(teamId) ?: teamInfo(teamName)
        // With no team match, the compact raw id or name is matched instead, which is why some
        // branches also list compact spellings; an unknown value falls through to else.
        val token = info?.assetToken ?: normalizeCompact(teamId ?: teamName ?: "")

        return when {
            // Every asset token in teams has a branch here, so else is reached only when no team
            // resolved. info is then null, and the result is teamName, else teamId, else an empty
            // string.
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
            // As in the Chinese branch, every team asset token has a branch, so else is reached
            // only for an unresolved team and returns its raw name or id.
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

    /**
     * Tries driverId, then tla, then fullName, skipping null or blank ones, and tries four key
     * forms for each before moving to the next candidate. tla ' Str ' hits 'str' on the first form
     * and returns 'CA'. Null means no candidate matched in any form.
     */
    fun driverCountryCode(driverId: String?, tla: String?, fullName: String?): String? {
        val candidates = listOfNotNull(driverId, tla, fullName).filter { it.isNotBlank() }
        for (candidate in candidates) {
            driverCountryCodes[candidate.trim().lowercase(java.util.Locale.ROOT)]?.let { return it }
            driverCountryCodes[candidate.trim()]?.let { return it }
            driverCountryCodes[normalize(candidate)]?.let { return it }
            driverCountryCodes[normalizeCompact(candidate)]?.let { return it }
        }
        return null
    }

    /**
     * Maps a code, adjective, underscore name or CJK name to a two-letter code, then to a Chinese
     * or English label. Input is only trimmed and lower-cased, so 'united kingdom' with a space
     * matches no alias. Any code without a label, such as 'se', returns the original argument
     * untrimmed and in its original case.
     */
    fun countryDisplayName(
        countryCodeOrAlias: String?,
        isChinese: Boolean = true,
    ): String? {
        val cleaned = countryCodeOrAlias?.trim()?.lowercase(java.util.Locale.ROOT).orEmpty()
        if (cleaned.isBlank()) return null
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
        // The label depends on isChinese alone; there is no Japanese branch.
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

    /**
     * Theme classes returned by circuitHeroThemeType; Japan is also the default for circuits that
     * match nothing.
     */
    enum class CircuitHeroThemeType { Green, Australia, Blue, Belgium, Netherlands, Qatar, Japan }
    /**
     * Two colour values per theme, set only by circuitTheme.
     */
    data class CircuitTheme(val mid: Long, val deep: Long)

    /**
     * Picks a fixed chassis label by substring tests on the lower-cased id, or on the name only
     * when the id is null, so a non-null empty id hides the name. Branch order settles overlaps: a
     * key containing both 'audi' and 'sauber' takes the earlier 'audi' branch. 'rb' must equal the
     * whole key, so it does not fire inside other words. Unmatched keys give 'F1'.
     */
    fun teamChassisCode(teamId: String? = null, teamName: String? = null): String {
        val key = (teamId ?: teamName.orEmpty()).lowercase(Locale.US).trim()
        return when {
            key.contains("mclaren") -> "MCL40"
            key.contains("ferrari") -> "SF-26"
            key.contains("red_bull") || key.contains("redbull") -> "RB22"
            key.contains("mercedes") -> "F1 W17"
            key.contains("aston_martin") || key.contains("astonmartin") -> "AMR26"
            key.contains("alpine") -> "A526"
            key.contains("williams") -> "FW48"
            key.contains("haas") -> "VF-26"
            key.contains("racing_bulls") || key.contains("racingbulls") || key.contains("vcarb") || key == "rb" -> "VCARB 03"
            key.contains("audi") -> "R26"
            key.contains("sauber") -> "C46"
            key.contains("cadillac") -> "CA01"
            else -> "F1"
        }
    }

    /**
     * Team name and colour snapshot stored in each DriverInfo; teamColour has no leading '#'.
     */
    data class DriverTeamInfo(val teamName: String, val teamColour: String)
    /**
     * Instagram handle and the profile URL that socialProfile builds from it.
     */
    data class DriverSocialProfile(val handle: String, val url: String)

    /**
     * One driver's canonical record: tla is upper-case, racingNumber may be blank, and aliases
     * holds only the extra names passed to driver().
     */
    data class DriverInfo(
        val tla: String,
        val fullName: String,
        val chineseName: String,
        val racingNumber: String,
        val assetToken: String,
        val teamInfo: DriverTeamInfo,
        val aliases: List<String> = emptyList(),
    )

    /**
     * One name in English, Chinese and Japanese for a Grand Prix, circuit or session.
     */
    private data class LocalizedName(val en: String, val zh: String, val ja: String) {
        // Picks the name by the locale key's language prefix, falling back to English.
        fun value(localeKey: String): String = when {
            localeKey.startsWith("zh") -> zh
            localeKey.startsWith("ja") -> ja
            else -> en
        }
    }

    /**
     * One team's record: assetToken is the canonical id used for resources and labels, hex and
     * surfaceHex keep their leading '#', and aliases lists the accepted spellings.
     */
    data class TeamInfo(
        val assetToken: String,
        val displayName: String,
        val hex: String,
        val surfaceHex: String,
        val aliases: List<String>,
    )

}
