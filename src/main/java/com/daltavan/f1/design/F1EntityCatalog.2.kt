package com.daltavan.f1.design

import java.util.Locale

// Lookup tables for drivers, teams, sessions, grands prix, circuits, tracks, flags and country codes.
object F1EntityCatalog {

    /**
     * Arguments run TLA, full name, Chinese name, racing number, asset token, then a team key and
     * any number of aliases. An empty racing number means the driver has none. List order matters:
     * in every lookup built from this list, a later driver replaces an earlier one on a shared
     * key.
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
        // Teams are added in list order, so a later team replaces an earlier one on any key they
        // share. Within one team, the aliases go in first, then the asset token, then the display
        // name.
        teams.forEach { team ->
            (team.aliases + team.assetToken + team.displayName).forEach { alias ->
                put(alias.trim().lowercase(Locale.ROOT), team)
                normalize(alias).ifBlank { null }?.let { put(it, team) }
                normalizeCompact(alias).ifBlank { null }?.let { put(it, team) }
            }
        }
    }

    /**
     * Keys are the TLAs exactly as written, in upper case. A lower-case "ver" finds nothing here;
     * it is found through driversByAlias instead.
     */
    private val driversByTla = drivers.associateBy { it.tla }
    /**
     * Blank numbers are dropped so that drivers without one are not keyed under "". Without this
     * filter, TSU, HIR and LIN would all land on that key, and LIN, the last in the list, would
     * hold it. Example: "81" gives PIA.
     */
    private val driversByNumber = drivers.filter { it.racingNumber.isNotBlank() }.associateBy { it.racingNumber }
    /**
     * Each driver is keyed by full name, asset token, Chinese name, TLA and aliases, each in raw,
     * normalized and compacted form. For example, "VER" is also stored as "ver", and "Max
     * Verstappen" as "max verstappen". If an alias repeats one of the driver's own forms, it only
     * rewrites the same entry. If two drivers share a form, the later driver in the list wins.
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
     * Keys are upper-case TLAs matching DriverInfo.tla. Only handles for which socialProfile
     * returns non-null are stored. Drivers missing from this table, such as ALO or STR, never have
     * an entry.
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
        // Built once, on first read, under Kotlin's default synchronized lazy mode; the other
        // tables are built when the object initializes. TLAs, racing numbers and name aliases all
        // share this one key space. The blocks run in order TLAs, numbers, aliases, so an alias
        // equal to an earlier key would replace that key's name.
        buildMap<String, String> {
            // This table is independent of the driver list. It includes TLAs with no DriverInfo
            // (DOO, MAG, RIC, SAR, ZHO), so their names still resolve. Each TLA is stored
            // lower-cased, for example "ALB" as "alb".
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
                normalize(tla).ifBlank { null }?.let { put(it, name) }
                normalizeCompact(tla).ifBlank { null }?.let { put(it, name) }
            }
            // Numbers are stored exactly as written, without lower-casing or normalizing. They do
            // not come from the driver list: "22" and "41" resolve here, while TSU and LIN have no
            // number there.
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
            // Latin aliases are lower case with spaces. Chinese aliases appear both as surname
            // only and as given name plus surname, for example "诺里斯" and "兰多诺里斯". Lower-casing
            // leaves the Chinese forms unchanged.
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
     * Tokens appear both with underscores and joined, for example "mexico_city" and "mexicocity",
     * so a key in either shape matches. Country and region words such as "mexico", "brazil" and
     * "uae" are included too. No token appears in both this set and blueCircuitThemeTokens, so a
     * key can never match both themes.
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
     * Same shape as the green set: underscore and joined forms, plus country words such as "usa"
     * and "america". A token added here must not also be added to greenCircuitThemeTokens, or a
     * key would match both themes.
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
     * Keys are lower case with no spaces. "Sprint Qualifying" is only found as "sprintqualifying",
     * and "Practice 1" as "practice1". Lookup is by exact key, so "qualifying" never matches the
     * sprint entry. LocalizedName arguments run English, Chinese, Japanese, as in every table
     * here.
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
     * Unlike the driver and team maps, keys here are stored only in compacted form, so a query
     * must be compacted the same way before lookup. If a later alias compacts to the same key as
     * an earlier one, it replaces that entry.
     */
    private val grandPrixNamesByAlias = buildMap<String, LocalizedName> {
        fun add(name: LocalizedName, vararg aliases: String) {
            aliases.forEach { alias ->
                put(normalizeCompact(alias), name)
            }
        }

        // Each event lists its circuit, city or region, country and full event name as aliases. An
        // alias must stay unique across events, or the later add call takes it over.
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
     * This table uses the same compacted keys as grandPrixNamesByAlias but is a separate map. A
     * country alias resolves to a single circuit: "spain" gives Circuit de Barcelona-Catalunya,
     * and Madring is reached only through "madrid" or "madring".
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
     * Keys are used as written, with no compaction, so each name is listed both with underscores
     * and joined. Values are resource names taken verbatim. Monaco keys give "track_monaca", and
     * Bahrain and Jeddah give "widget_track_" names, so renaming those assets means editing these
     * strings. Several country words point to one track: "spain" gives track_barcelona, never
     * track_madrid.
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
     * Keys mix English country names, demonyms, Chinese names and a few codes. Multi-word names
     * use underscores, as in "new_zealand". "jp", "jpn", "usa" and "uae" also appear in
     * flagCodeAliases, and both maps give them the same flag.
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
     * Keys are lower case: two-letter ISO 3166 codes plus three-letter forms. Some countries have
     * two three-letter keys for the same flag, such as "ned" and "nld", "sui" and "che", "brn" and
     * "bhr", "uae" and "are". Upper-case codes such as driverCountryCodes' "NL" match here only
     * after lower-casing.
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
     * Keys are lower-case surnames, underscored full names and lower-case TLAs, plus some Chinese
     * names, including the spaced variants "平川 亮" and "亮 平川". Values are upper-case two-letter
     * codes. For example, "ver", "verstappen" and "max_verstappen" all give "NL". Drivers with no
     * DriverInfo, such as Doohan, Ricciardo, Sargeant, Zhou and Magnussen, are covered as well.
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
}
