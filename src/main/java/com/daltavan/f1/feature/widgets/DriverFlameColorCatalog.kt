/*
 * Picks the left and right flame colors for a driver or a team. A driver is matched by taking the
 * candidate names from F1EntityCatalog in order, using the first one found in driverTeams as the
 * team id, and then reading that team's pair from teamColors. A team is matched by its asset token
 * from F1EntityCatalog. Any lookup that finds nothing returns the mclaren pair.
 */
package com.daltavan.f1.feature.widgets

import com.daltavan.f1.design.F1EntityCatalog

object DriverFlameColorCatalog {

    /**
     * Each team token maps to ARGB ints with a 0xFF (opaque) alpha byte. toInt() is needed because
     * these literals exceed Int.MAX_VALUE and are Longs. The conversion keeps the same bits, which
     * gives a negative Int.
     */
    private val teamColors: Map<String, DriverFlameColors> = mapOf(
        "mclaren" to DriverFlameColors(leftColor = 0xFFFF7700.toInt(), rightColor = 0xFFA1EC07.toInt()),
        "mercedes" to DriverFlameColors(leftColor = 0xFF00F8D1.toInt(), rightColor = 0xFF147FF4.toInt()),
        "red_bull" to DriverFlameColors(leftColor = 0xFF1673CC.toInt(), rightColor = 0xFFF32436.toInt()),
        "ferrari" to DriverFlameColors(leftColor = 0xFFFE001E.toInt(), rightColor = 0xFFFEE711.toInt()),
        "racing_bulls" to DriverFlameColors(leftColor = 0xFF1673CC.toInt(), rightColor = 0xFFFC59CA.toInt()),
        "alpine" to DriverFlameColors(leftColor = 0xFF00A4EE.toInt(), rightColor = 0xFFFD3975.toInt()),
        "audi" to DriverFlameColors(leftColor = 0xFFFF0000.toInt(), rightColor = 0xFFFDFDFD.toInt()),
        "aston_martin" to DriverFlameColors(leftColor = 0xFF009C6E.toInt(), rightColor = 0xFFFDE112.toInt()),
        "cadillac" to DriverFlameColors(leftColor = 0xFFAAAAAD.toInt(), rightColor = 0xFFC8DE02.toInt()),
        "williams" to DriverFlameColors(leftColor = 0xFF006AE3.toInt(), rightColor = 0xFFFC2423.toInt()),
        "haas" to DriverFlameColors(leftColor = 0xFFDDE1E2.toInt(), rightColor = 0xFFFB1C33.toInt())
    )

    /**
     * getValue throws on a missing key, so renaming the "mclaren" entry would make the object fail
     * at initialization.
     */
    private val defaultColors = teamColors.getValue("mclaren")

    /**
     * Full ids and three-letter codes (plus "max") both map to a team, so either form of a driver
     * candidate resolves.
     */
    private val driverTeams: Map<String, String> = mapOf(
        "lando_norris" to "mclaren",
        "oscar_piastri" to "mclaren",
        "nor" to "mclaren",
        "pia" to "mclaren",
        "george_russell" to "mercedes",
        "kimi_antonelli" to "mercedes",
        "rus" to "mercedes",
        "ant" to "mercedes",
        "max_verstappen" to "red_bull",
        "isack_hadjar" to "red_bull",
        "ver" to "red_bull",
        "max" to "red_bull",
        "had" to "red_bull",
        "charles_leclerc" to "ferrari",
        "lewis_hamilton" to "ferrari",
        "lec" to "ferrari",
        "ham" to "ferrari",
        "liam_lawson" to "racing_bulls",
        "arvid_lindblad" to "racing_bulls",
        "law" to "racing_bulls",
        "lin" to "racing_bulls",
        "pierre_gasly" to "alpine",
        "franco_colapinto" to "alpine",
        "gas" to "alpine",
        "col" to "alpine",
        "nico_hulkenberg" to "audi",
        "gabriel_bortoleto" to "audi",
        "hul" to "audi",
        "bor" to "audi",
        "fernando_alonso" to "aston_martin",
        "lance_stroll" to "aston_martin",
        "alo" to "aston_martin",
        "str" to "aston_martin",
        "valtteri_bottas" to "cadillac",
        "sergio_perez" to "cadillac",
        "bot" to "cadillac",
        "per" to "cadillac",
        "carlos_sainz" to "williams",
        "alexander_albon" to "williams",
        "sai" to "williams",
        "alb" to "williams",
        "oliver_bearman" to "haas",
        "esteban_ocon" to "haas",
        "bea" to "haas",
        "oco" to "haas"
    )

    /**
     * The candidates are tried in order, and the first one present in driverTeams wins. For
     * example, a candidate "ver" gives "red_bull", which returns the 0xFF1673CC and 0xFFF32436
     * pair. If no candidate matches, teamId is null, the lookup misses, and the default pair is
     * returned.
     */
    fun resolve(driverId: String?, driverName: String?, driverCode: String?): DriverFlameColors {
        val teamId = F1EntityCatalog.driverResourceNameCandidates(driverId, driverName, driverCode, "")
            .firstNotNullOfOrNull { driverTeams[it] }
        return teamColors[teamId] ?: defaultColors
    }

    /**
     * Any token that is not a teamColors key, including a null one, falls back to the default
     * pair.
     */
    fun resolveTeam(teamId: String?, teamName: String?): DriverFlameColors {
        return teamColors[F1EntityCatalog.teamAssetToken(teamId, teamName)] ?: defaultColors
    }
}
