/*
 * Looks up a circuit's track length in kilometres and its race lap count from a fixed table keyed
 * by lowercase names, where each circuit appears under several aliases such as its venue, city or
 * country. resolveStats turns up to three free-form identifiers into candidate keys and returns
 * the first table hit, and circuitLengthKm and defaultLaps wrap it with fixed fallbacks when
 * nothing matches.
 */
package com.daltavan.f1.feature.widgets

import java.util.Locale

object CircuitStatsCatalog {
    data class CircuitStats(
        val lengthKm: Double,
        val laps: Int,
    )

    /**
     * Keys must be lowercase and use underscores rather than spaces, since lookups only try
     * normalized forms; the hyphenated albert-park key can still match the raw lowercased input.
     */
    private val STATS =
        mapOf(
            "bahrain" to CircuitStats(5.412, 57),
            "sakhir" to CircuitStats(5.412, 57),
            "jeddah" to CircuitStats(6.174, 50),
            "saudi" to CircuitStats(6.174, 50),
            "saudi_arabia" to CircuitStats(6.174, 50),
            "albert_park" to CircuitStats(5.278, 58),
            "albert-park" to CircuitStats(5.278, 58),
            "melbourne" to CircuitStats(5.278, 58),
            "australia" to CircuitStats(5.278, 58),
            "suzuka" to CircuitStats(5.807, 53),
            "japan" to CircuitStats(5.807, 53),
            "shanghai" to CircuitStats(5.451, 56),
            "china" to CircuitStats(5.451, 56),
            "chinese" to CircuitStats(5.451, 56),
            "miami" to CircuitStats(5.412, 57),
            "imola" to CircuitStats(4.909, 63),
            "emilia_romagna" to CircuitStats(4.909, 63),
            "monaco" to CircuitStats(3.337, 78),
            "monte_carlo" to CircuitStats(3.337, 78),
            "montreal" to CircuitStats(4.361, 70),
            "gilles_villeneuve" to CircuitStats(4.361, 70),
            "villeneuve" to CircuitStats(4.361, 70),
            "canada" to CircuitStats(4.361, 70),
            "barcelona" to CircuitStats(4.657, 66),
            "catalunya" to CircuitStats(4.657, 66),
            "spain" to CircuitStats(4.657, 66),
            "red_bull_ring" to CircuitStats(4.318, 71),
            "spielberg" to CircuitStats(4.318, 71),
            "austria" to CircuitStats(4.318, 71),
            "silverstone" to CircuitStats(5.891, 52),
            "great_britain" to CircuitStats(5.891, 52),
            "british" to CircuitStats(5.891, 52),
            "hungaroring" to CircuitStats(4.381, 70),
            "budapest" to CircuitStats(4.381, 70),
            "hungary" to CircuitStats(4.381, 70),
            "spa" to CircuitStats(7.004, 44),
            "spa_francorchamps" to CircuitStats(7.004, 44),
            "belgium" to CircuitStats(7.004, 44),
            "zandvoort" to CircuitStats(4.259, 72),
            "netherlands" to CircuitStats(4.259, 72),
            "dutch" to CircuitStats(4.259, 72),
            "monza" to CircuitStats(5.793, 53),
            "italy" to CircuitStats(5.793, 53),
            "madring" to CircuitStats(5.474, 55),
            "baku" to CircuitStats(6.003, 51),
            "azerbaijan" to CircuitStats(6.003, 51),
            "singapore" to CircuitStats(4.940, 62),
            "marina_bay" to CircuitStats(4.940, 62),
            "cota" to CircuitStats(5.513, 56),
            "austin" to CircuitStats(5.513, 56),
            "united_states" to CircuitStats(5.513, 56),
            "americas" to CircuitStats(5.513, 56),
            "mexico" to CircuitStats(4.304, 71),
            "mexico_city" to CircuitStats(4.304, 71),
            "hermanos_rodriguez" to CircuitStats(4.304, 71),
            "rodriguez" to CircuitStats(4.304, 71),
            "interlagos" to CircuitStats(4.309, 71),
            "sao_paulo" to CircuitStats(4.309, 71),
            "brazil" to CircuitStats(4.309, 71),
            "las_vegas" to CircuitStats(6.201, 50),
            "vegas" to CircuitStats(6.201, 50),
            "losail" to CircuitStats(5.380, 57),
            "lusail" to CircuitStats(5.380, 57),
            "qatar" to CircuitStats(5.380, 57),
            "yas_marina" to CircuitStats(5.281, 58),
            "abu_dhabi" to CircuitStats(5.281, 58),
            "sepang" to CircuitStats(5.543, 56),
            "malaysia" to CircuitStats(5.543, 56),
        )

    fun resolveStats(
        circuitId: String?,
        circuitName: String? = null,
        raceName: String? = null,
    ): CircuitStats? {
        // Candidates keep input order, circuitId before circuitName before raceName, and each
        // input contributes its lowercased form, then its underscored form, then its separate
        // words; null inputs are dropped.
        val candidates =
            listOfNotNull(circuitId, circuitName, raceName)
                .flatMap { raw ->
                    val lower = raw.lowercase(Locale.US)
                    // For example, "Red Bull Ring" becomes "red_bull_ring", a direct key, and
                    // "Spa-Francorchamps" becomes "spa_francorchamps".
                    val underscored = lower.replace("-", "_").replace(" ", "_")
                    // Splitting on runs of whitespace, underscores and hyphens lets a single word
                    // match when the whole string does not, so "Las Vegas Strip Circuit" still
                    // resolves through "vegas"; the blank filter drops the empty piece that a
                    // leading separator leaves.
                    val words = lower.split(Regex("[\\s_\\-]+")).filter { it.isNotBlank() }
                    listOf(lower, underscored) + words
                }
        // The first candidate found in the table wins, so an earlier input or a whole-string form
        // takes precedence over a later word; with no hit, or with all inputs null, the result is
        // null.
        return candidates.firstNotNullOfOrNull { STATS[it] }
    }

    /**
     * Falls back to 5.0 km when resolveStats finds no entry.
     */
    fun circuitLengthKm(
        circuitId: String?,
        circuitName: String? = null,
        raceName: String? = null,
    ): Double = resolveStats(circuitId, circuitName, raceName)?.lengthKm ?: 5.0

    /**
     * Falls back to 55 laps when resolveStats finds no entry.
     */
    fun defaultLaps(
        circuitId: String?,
        circuitName: String? = null,
        raceName: String? = null,
    ): Int = resolveStats(circuitId, circuitName, raceName)?.laps ?: 55
}
