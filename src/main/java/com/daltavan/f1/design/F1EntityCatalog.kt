package com.daltavan.f1.design

/**
 * Lookup tables for teams, drivers, sessions, Grand Prix, circuits and flags. Kotlin builds them
 * all once, on first use of the object.
 */
object F1EntityCatalog {
    /**
     * Each entry holds an id, a display name, two hex colours and aliases. Every alias is lower
     * case and some are Chinese names. The id need not match the display name, as the "audi" entry
     * with "Kick Sauber" shows.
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

    // The tables below are filled in by the object's init blocks.
    private val drivers: List<DriverInfo>

    private val teamsByAlias: Map<String, TeamInfo>

    private val driversByTla: Map<String, DriverInfo>

    /**
     * Keyed by String, not Int, so a lookup needs the driver number as text.
     */
    private val driversByNumber: Map<String, DriverInfo>

    private val driversByAlias: Map<String, DriverInfo>

    private val driverInstagramProfilesByTla: Map<String, DriverSocialProfile>

    private val greenCircuitThemeTokens: Set<String>

    private val blueCircuitThemeTokens: Set<String>

    private val sessionNames: Map<String, LocalizedName>

    private val grandPrixNamesByAlias: Map<String, LocalizedName>

    private val circuitNamesByAlias: Map<String, LocalizedName>

    private val trackAliases: Map<String, String>

    private val flagAliases: Map<String, String>

    private val flagCodeAliases: Map<String, String>

    private val driverCountryCodes: Map<String, String>
}
