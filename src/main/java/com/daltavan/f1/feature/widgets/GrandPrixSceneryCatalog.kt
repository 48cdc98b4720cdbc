/*
 * Maps circuit or race identifiers from outside data onto a fixed set of background and foreground
 * scenery artwork. A private list is built once through the scenery helper, which wraps each asset
 * pair together with its normalized aliases. Resolve normalizes the caller's id, name and race
 * name with the same rules and returns the first entry whose key or alias matches. It returns null
 * when no candidate matches.
 */
package com.daltavan.f1.feature.widgets

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.daltavan.f1.R
import java.util.Locale

/**
 * Built once on first access; the list never changes afterwards, so lookups need no locking.
 */
object GrandPrixSceneryCatalog {
    /**
     * Order matters: resolve scans entries from the top, so if the same alias were listed under
     * two entries, the earlier one would win. Entries without a named aspectRatio keep a null
     * foreground ratio.
     */
    private val entries = listOf(
        scenery("albert_park", R.string.scenery_location_albert_park, R.drawable.scenery_albert_park_back, R.drawable.scenery_albert_park_front, "albertpark", "albert_park_circuit", "melbourne", "australia", "australian_grand_prix"),
        scenery("shanghai", R.string.scenery_location_shanghai, R.drawable.scenery_shanghai_back, R.drawable.scenery_shanghai_front, "shanghai_international_circuit", "shanghaiinternationalcircuit", "china", "chinese_grand_prix"),
        scenery("suzuka", R.string.scenery_location_suzuka, R.drawable.scenery_suzuka_back, R.drawable.scenery_suzuka_front, "suzuka_circuit", "suzuka_international_racing_course", "japan", "japanese_grand_prix"),
        scenery("miami", R.string.scenery_location_miami, R.drawable.scenery_miami_back, R.drawable.scenery_miami_front, "miami_international_autodrome", "miami_grand_prix", "hard_rock_stadium", aspectRatio = 1.1603774f),
        scenery("montreal", R.string.scenery_location_montreal, R.drawable.scenery_montreal_back, R.drawable.scenery_montreal_front, "villeneuve", "circuit_gilles_villeneuve", "gilles_villeneuve", "canada", "canadian_grand_prix"),
        scenery("monaco", R.string.scenery_location_monaco, R.drawable.scenery_monaco_back, R.drawable.scenery_monaco_front, "circuit_de_monaco", "monte_carlo", "montecarlo", "monaco_grand_prix"),
        scenery("barcelona", R.string.scenery_location_barcelona, R.drawable.scenery_barcelona_back, R.drawable.scenery_barcelona_front, "catalunya", "circuit_de_barcelona_catalunya", "barcelona_catalunya", "barcelona_catalunya_grand_prix"),
        scenery("red_bull_ring", R.string.scenery_location_red_bull_ring, R.drawable.scenery_red_bull_ring_back, R.drawable.scenery_red_bull_ring_front, "redbullring", "red_bull_ring_circuit", "spielberg", "a1_ring", "austria", "austrian_grand_prix"),
        scenery("silverstone", R.string.scenery_location_silverstone, R.drawable.scenery_silverstone_back, R.drawable.scenery_silverstone_front, "silverstone_circuit", "britain", "great_britain", "british_grand_prix", "united_kingdom"),
        scenery("spa", R.string.scenery_location_spa, R.drawable.scenery_spa_back, R.drawable.scenery_spa_front, "spa_francorchamps", "circuit_de_spa_francorchamps", "francorchamps", "belgium", "belgian_grand_prix"),
        scenery("hungaroring", R.string.scenery_location_hungaroring, R.drawable.scenery_hungaroring_back, R.drawable.scenery_hungaroring_front, "hungary", "budapest", "hungarian_grand_prix"),
        scenery("monza", R.string.scenery_location_monza, R.drawable.scenery_monza_back, R.drawable.scenery_monza_front, "autodromo_nazionale_monza", "monza_circuit", "italy", "italian_grand_prix", aspectRatio = 1.3333334f),
        scenery("madring", R.string.scenery_location_madring, R.drawable.scenery_madring_back, R.drawable.scenery_madring_front, "madrid", "circuito_de_madring", "spain", "spanish_grand_prix"),
        scenery("baku", R.string.scenery_location_baku, R.drawable.scenery_baku_back, R.drawable.scenery_baku_front, "baku_city_circuit", "azerbaijan", "azerbaijan_grand_prix"),
        scenery("singapore", R.string.scenery_location_singapore, R.drawable.scenery_singapore_back, R.drawable.scenery_singapore_front, "marina_bay", "marinabay", "marina_bay_street_circuit", "marinabaystreetcircuit", "singapore_grand_prix"),
        scenery("cota", R.string.scenery_location_cota, R.drawable.scenery_cota_back, R.drawable.scenery_cota_front, "americas", "circuit_of_the_americas", "austin", "united_states", "united_states_grand_prix"),
        scenery("mexico_city", R.string.scenery_location_mexico_city, R.drawable.scenery_mexico_city_back, R.drawable.scenery_mexico_city_front, "mexico", "rodriguez", "autodromo_hermanos_rodriguez", "hermanos_rodriguez", "mexico_city_grand_prix", "mexican_grand_prix"),
        scenery("interlagos", R.string.scenery_location_interlagos, R.drawable.scenery_interlagos_back, R.drawable.scenery_interlagos_front, "autodromo_jose_carlos_pace", "jose_carlos_pace", "sao_paulo", "brazil", "brazilian_grand_prix", "sao_paulo_grand_prix"),
        scenery("las_vegas", R.string.scenery_location_las_vegas, R.drawable.scenery_las_vegas_back, R.drawable.scenery_las_vegas_front, "lasvegas", "vegas", "las_vegas_grand_prix_circuit", "las_vegas_strip_circuit", "las_vegas_strip_street_circuit", "las_vegas_street_circuit", "las_vegas_strip", "las_vegas_grand_prix"),
        scenery("losail", R.string.scenery_location_losail, R.drawable.scenery_losail_back, R.drawable.scenery_losail_front, "lusail", "lusail_international_circuit", "losail_international_circuit", "qatar", "qatar_grand_prix"),
        scenery("yas_marina", R.string.scenery_location_yas_marina, R.drawable.scenery_yas_marina_back, R.drawable.scenery_yas_marina_front, "yasmarina", "yas_marina_circuit", "abu_dhabi", "abu_dhabi_grand_prix"),
        scenery("sepang", R.string.scenery_location_sepang, R.drawable.scenery_sepang_back, R.drawable.scenery_sepang_front, "sepang_international_circuit", "sepanginternationalcircuit", "bahrain", "sakhir", "bahrain_international_circuit", "bahrain_grand_prix")
    )

    /**
     * Number of scenery entries in the catalog, read straight from the private list.
     */
    val size: Int
        get() = entries.size

    /**
     * Tries candidates in argument order, so a matching circuitId wins over circuitName, and
     * circuitName wins over raceName, even if a later value would match a different entry. Null or
     * blank arguments are skipped, so resolve(null, null) returns null.
     */
    fun resolve(
        circuitId: String?,
        circuitName: String?,
        raceName: String? = null
    ): GrandPrixSceneryAssetPair? {
        // Blank check runs after normalize, so "   " trims to "" and is dropped rather than
        // compared.
        val normalizedCandidates = listOfNotNull(circuitId, circuitName, raceName)
            .map(::normalize)
            .filter { it.isNotBlank() }

        // Each candidate is compared with every entry's key and then its alias set. Example:
        // circuitId "Red Bull-Ring" normalizes to "red_bull_ring" and matches that key directly.
        // An unknown id such as "xyz" finds nothing, so circuitName is tried next.
        return normalizedCandidates.firstNotNullOfOrNull { normalizedCandidate ->
            entries.firstOrNull { entry ->
                normalizedCandidate == entry.pair.key || normalizedCandidate in entry.aliases
            }?.pair
        }
    }

    /**
     * Keys are written in this same normalized form, so keys and aliases can both be compared with
     * plain equality. Only case, outer whitespace, hyphens and inner spaces are folded. Other
     * characters stay as they are, so "São Paulo" becomes "são_paulo" and does not match the alias
     * "sao_paulo". Locale.ROOT keeps lowercasing independent of the device language. For example,
     * "I" still lowercases to a plain "i" under a Turkish locale.
     */
    private fun normalize(value: String): String {
        return value
            .trim()
            .lowercase(Locale.ROOT)
            .replace('-', '_')
            .replace(' ', '_')
    }

    /**
     * Because aliases is a vararg that comes before aspectRatio, callers must pass aspectRatio by
     * name. Otherwise a Float would not compile as an alias.
     */
    private fun scenery(
        key: String,
        @StringRes titleRes: Int,
        @DrawableRes backgroundRes: Int,
        @DrawableRes foregroundRes: Int,
        vararg aliases: String,
        aspectRatio: Float? = null
    ): GrandPrixSceneryCatalogEntry {
        // Aliases are normalized here, at build time, so resolve only normalizes the input. The
        // key is not added to the alias set, since resolve checks it separately. Duplicate aliases
        // collapse in the Set.
        return GrandPrixSceneryCatalogEntry(
            pair = GrandPrixSceneryAssetPair(
                key = key,
                titleRes = titleRes,
                backgroundRes = backgroundRes,
                foregroundRes = foregroundRes,
                foregroundAspectRatio = aspectRatio
            ),
            aliases = aliases.map(::normalize).toSet()
        )
    }
}

/**
 * Private lookup record: the public asset pair returned by resolve, plus the alias set used only
 * for matching.
 */
private data class GrandPrixSceneryCatalogEntry(
    val pair: GrandPrixSceneryAssetPair,
    val aliases: Set<String>
)
