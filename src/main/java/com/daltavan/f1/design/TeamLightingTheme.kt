/*
 * Resolves a two-color hex theme for a team or driver by normalizing names and matching them
 * against TeamLightingReference aliases, then reading that token's colors. driver() looks up the
 * team through F1EntityCatalog only when the team arguments match no alias, then delegates to
 * team(). Colors are parsed from hex on each read through TeamPalette.
 */
package com.daltavan.f1.design

import androidx.compose.ui.graphics.Color
import java.text.Normalizer
import java.util.Locale

data class TeamLightingTheme(
    val primaryHex: String,
    val secondaryHex: String
) {
    val primary: Color get() = TeamPalette.colorFromHex(primaryHex)
    val secondary: Color get() = TeamPalette.colorFromHex(secondaryHex)

    companion object {
        // Longest aliases first, so substring matching prefers the most specific alias.
        private val aliases = TeamLightingReference.aliases.entries
            .map { normalize(it.key) to it.value }
            .sortedByDescending { it.first.length }

        // Decomposes with NFD, removes combining marks, then lowercases with Locale.ROOT, so "
        // Pérez" becomes "perez" regardless of device locale.
        private fun normalize(value: String): String =
            Normalizer.normalize(value.trim(), Normalizer.Form.NFD)
                .replace(Regex("\\p{M}+"), "")
                .lowercase(Locale.ROOT)

        private fun token(teamId: String?, teamName: String?): String? {
            // The team name is tried before the id; for each one, an exact alias match wins over a
            // substring match, and blank values are skipped.
            listOfNotNull(teamName, teamId).forEach { raw ->
                val value = normalize(raw)
                if (value.isBlank()) return@forEach
                aliases.firstOrNull { it.first == value }?.let { return it.second }
                aliases.firstOrNull { value.contains(it.first) }?.let { return it.second }
            }
            return null
        }

        private fun validHex(value: String?, fallback: String): String {
            val candidate = value?.trim().orEmpty()
            // Accepts six hex digits with or without a leading hash and returns them uppercased
            // with one hash, e.g. " 00f8d1" becomes "#00F8D1"; anything else yields the fallback.
            if (candidate.matches(Regex("#?[0-9a-fA-F]{6}"))) return "#" + candidate.removePrefix("#").uppercase(Locale.ROOT)
            return fallback
        }

        fun team(
            teamId: String?,
            teamName: String?,
            fallbackHex: String? = null
        ): TeamLightingTheme {
            val token = token(teamId, teamName)
            val colors = token?.let { TeamLightingReference.colors[it] }
            return TeamLightingTheme(
                primaryHex = colors?.first ?: validHex(fallbackHex, "#00F8D1"),
                secondaryHex = colors?.second ?: "#1C1C1E"
            )
        }

        fun driver(
            driverId: String? = null,
            driverName: String? = null,
            driverCode: String? = null,
            number: Int? = null,
            teamId: String? = null,
            teamName: String? = null,
            fallbackHex: String? = null
        ): TeamLightingTheme {
            val hasExplicitTeam = token(teamId, teamName) != null
            if (!hasExplicitTeam) {
                val driver = F1EntityCatalog.driverInfo(driverCode, driverName ?: driverId, number?.toString() ?: driverId)
                    ?: F1EntityCatalog.driverInfo(driverId, driverId, null)
                driver?.teamInfo?.let { team ->
                    return team(null, team.teamName, fallbackHex)
                }
            }
            return team(teamId, teamName, fallbackHex)
        }
    }
}
